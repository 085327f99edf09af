/*
 * On the client, puts the 'laowupose' animation into a model's GeckoLib animation file when the
 * file lacks it. Besides a set of handled locations, it remembers which AnimationFile object each
 * location had when last handled. A file object replaced by a resource reload is handled again,
 * while the same object is handled only once, even if loading failed. The animation is read once
 * from the mod's resources, and the cached instance is shared by every file.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * laowupose 姿态动画注入。
 * <p>
 * 动画文件 <code>laowupose.animation.json</code> 定义了 <code>laowupose</code> 动画，
 * 通过 {@link AnimationFile#putAnimation} 注入到缺少该动画的模型动画文件中。
 */
public final class LaowuPoseAnimClient {

    /**
     * Public name used as the JSON key, as the name stored in the file and for the presence check.
     */
    public static final String ANIM_NAME = "laowupose";
    /**
     * Null until a load succeeds; a load is attempted again only for a new location or file
     * object.
     */
    private static Animation cachedLaowuPoseAnimation;

    /** 已注入过该动画的模型。 */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    /** 每个模型上次处理时的动画文件，资源重载后会被替换。 */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private LaowuPoseAnimClient() {}

    // ── 外部接口 ──────────────────────────────────────────────────

    /**
     * 确保动画已被注入到模型动画文件中。
     */
    public static void ensureLaowuPoseInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache
                .getInstance().getAnimations().get(animLocation);
        // Each cached animation file is processed at most once, whether or not injection
        // succeeded; a file replaced by a resource reload is processed again.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;

        // A file that already defines laowupose keeps its own.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadLaowuPoseAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }
        // Both are updated even when nothing was injected, so a failed load is not retried for the
        // same file object.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    // ── 内部实现 ──────────────────────────────────────────────────

    private static Animation getOrLoadLaowuPoseAnimation() {
        if (cachedLaowuPoseAnimation != null) return cachedLaowuPoseAnimation;
        cachedLaowuPoseAnimation = loadAnimation(
                "geckolib/animations/laowupose.animation.json", ANIM_NAME);
        return cachedLaowuPoseAnimation;
    }

    /**
     * Returns null on any failure: a missing resource, non-object JSON, no 'animations' object or
     * no entry for animName.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", path);
        try {
            var mc = Minecraft.getInstance();
            var resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (var reader = new InputStreamReader(
                    resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top-level JSON is not an object; the catch below
                // turns that into null.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        var entry = Map.<String, JsonElement>entry(animName, element);
                        // Wraps the single animation as a name-to-JSON entry for the deserializer,
                        // using GeckoLibCache's shared parser.
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
            // 加载失败 → 返回 null
        }
        return null;
    }
}
