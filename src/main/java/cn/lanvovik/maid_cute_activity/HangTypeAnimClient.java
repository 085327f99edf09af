/*
 * Injects a "hangtype" animation into a maid model's GeckoLib animation set on the client, but
 * only when the set lacks an animation of that name. Each tick, ensureHangTypeInjected looks up
 * the model's AnimationFile in the GeckoLib cache, skips it if that same file object was already
 * handled, and otherwise copies in the shared animation. getOrLoadHangTypeAnimation parses the
 * animation from this mod's bundled JSON once and caches it for every model. The two static
 * collections record which animation locations were handled and which file object was seen for
 * each.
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
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端专用：若女仆模型的 geckolib 动画集中缺少 "hangtype" 动画，
 * 则从本模组资源中的 hangtype.animation.json 加载并注入到该动画集中。
 */
public final class HangTypeAnimClient {

    public static final String ANIM_NAME = "hangtype";
    /**
     * Stays null until a load succeeds, so a failed load is attempted again on the next injection.
     */
    private static Animation cachedHangTypeAnimation;
    /**
     * Locations already handled. Together with markedFiles, this decides when a file must be
     * handled again.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Stores the file object seen at each location, possibly null, so a reload that installs a new
     * object can be detected by identity.
     */
    private static final Map<ResourceLocation, AnimationFile> markedFiles = new HashMap<>();

    private HangTypeAnimClient() {}

    /**
     * 确保当前模型的动画集中 包含名为 "hangtype" 的动画。若已存在则不做任何事.
     * 每个模型只执行一次 (实现时缓存).
     */
    public static void ensureHangTypeInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();

        // Each loaded animation file is handled once; a reload that replaces the file object is
        // handled again. The location is marked even when nothing was injected, so a file missing
        // from the GeckoLib cache on its first tick is never checked again.
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        AnimationFile markedFile = markedFiles.get(animLocation);
        // Example: after a resource reload the cache holds a new object, so markedFile != animFile
        // and the location is processed again.
        if (injectedModels.contains(animLocation) && (markedFile == null || markedFile == animFile)) {
            return;
        }
        // An animation the model already defines under this name is never overwritten.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadHangTypeAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }

        injectedModels.add(animLocation);
        markedFiles.put(animLocation, animFile);
    }

    /**
     * 获取 hangtype 动画实例。首次从原文件加载并缓存，后续复用。
     */
    private static Animation getOrLoadHangTypeAnimation() {
        if (cachedHangTypeAnimation != null) {
            return cachedHangTypeAnimation;
        }
        // The second argument is the key looked up inside the JSON's "animations" object.
        cachedHangTypeAnimation = loadAnimation("geckolib/animations/hangtype.animation.json", "hangtype");
        return cachedHangTypeAnimation;
    }

    /**
     * 从客户端资源管理器加载指定动画名的 动画定义。加载失败时返回 null。
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            // Throws if the resource is missing. The catch below turns that into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The deserializer takes a name-to-JSON entry, so the single animation is
                        // wrapped as one.
                        Map.Entry<String, JsonElement> entry =
                                Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached on any exception, a missing "animations" object or a missing animation key.
        return null;
    }
}
