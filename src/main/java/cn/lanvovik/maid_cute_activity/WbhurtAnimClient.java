/*
 * Adds a "wbhurt" animation, read from this mod's own resources, to GeckoLib's cached animation
 * file of whichever model is being animated. ensureWbhurtInjected runs per animation event. It
 * looks up the cached file, inserts the animation only when it is missing, and remembers the
 * location. The animation is parsed once through getOrLoad, and the result, even a failed null, is
 * kept in CACHE.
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
 * 客户端：从本 mod 资源加载 wbhurt 动画，并注入到实体模型对应的动画文件中。
 */
public final class WbhurtAnimClient {

    /**
     * Used both as the key inside the JSON and as the name put into the target animation file.
     */
    public static final String ANIM_NAME = "wbhurt";

    /**
     * Path inside the maid_cute_activity namespace.
     */
    private static final String ANIM_FILE = "geckolib/animations/wbhurt.animation.json";
    /**
     * Holds at most the single ANIM_NAME entry, possibly null after a failed load.
     */
    private static final Map<String, Animation> CACHE = new HashMap<>();

    // 已处理过的动画文件 loc，跳过下一次（避免重复 putAnimation）
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private WbhurtAnimClient() {
    }

    /**
     * 确保 wbhurt 已注入到当前实体的动画文件中（每个动画文件只处理一次）。
     */
    public static void ensureWbhurtInjected(AnimationEvent<?> event) {
        // Each animatable's animation file location keys both the GeckoLib cache lookup and
        // injectedModels.
        ResourceLocation modelLoc = event.getAnimatableEntity().getAnimationFileLocation();

        // 直接从缓存取已加载的动画文件
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(modelLoc);
        // Fast path: already handled and the cached file still holds wbhurt.
        if (injectedModels.contains(modelLoc) && animFile != null && animFile.getAnimation(ANIM_NAME) != null) return;
        // Inserted only when absent, so a model that already defines wbhurt keeps its own version.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoad();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }

        // Marked even when the file was not cached or loading failed; a marked location is handled
        // again only while its cached file lacks wbhurt (e.g. rebuilt on reload); entries are never removed here.
        injectedModels.add(modelLoc);
    }

    private static Animation getOrLoad() {
        // containsKey rather than a non-null check, so a failed load (cached null) is never
        // retried.
        if (CACHE.containsKey(ANIM_NAME)) return CACHE.get(ANIM_NAME);
        Animation anim = loadAnimation();
        CACHE.put(ANIM_NAME, anim);
        return anim;
    }

    private static Animation loadAnimation() {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", ANIM_FILE);
        try {
            Minecraft mc = Minecraft.getInstance();
            // Throws when the resource is missing; the catch below turns that into null.
            Resource res = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {

                // A non-object root or a non-object "animations" value throws and is caught the
                // same way.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");

                    if (animations.has(ANIM_NAME)) {
                        JsonElement element = animations.get(ANIM_NAME);
                        // The deserializer expects a name/element pair, so one is built around the
                        // element.
                        Map.Entry<String, JsonElement> animEntry = Map.entry(ANIM_NAME, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(animEntry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached on any exception or when the JSON lacks "animations" or the wbhurt entry.
        return null;
    }
}
