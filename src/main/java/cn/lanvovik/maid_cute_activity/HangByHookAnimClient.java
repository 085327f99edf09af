/*
 * Makes sure the GeckoLib animation file used by a maid entity contains the hangbyhook animation,
 * and adds it to the cached file when it is absent. ensureHangByHookInjected looks up the entity's
 * animation file in the GeckoLib cache. When the animation is missing, it takes it from
 * getOrLoadHangByHookAnimation, which reads this mod's own animation JSON and keeps the parsed
 * result in a static field. A set of handled locations stops repeated work on later calls. Both
 * static fields are shared by all callers without any locking.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * 客户端动画注入器：确保女仆模型的动画文件中包含 "hangbyhook" 动画。
 * <p>
 * 若 GeckoLib 缓存中的动画文件不含该动画，则从本模组资源加载并注入到缓存中。
 * 每个动画文件只检查一次。
 */
public final class HangByHookAnimClient {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HangByHookAnimClient() {}

    public static final String ANIM_NAME = "hangbyhook";

    /**
     * Shared by every animation file that receives the injection. It stays null until a load
     * succeeds, so a failed load is tried again on the next call to getOrLoadHangByHookAnimation.
     */
    private static Animation cachedHangByHookAnimation;

    /**
     * Keys are animation file locations already handled. A location is added once its file is in
     * the cache, even when the animation failed to load; a reloaded file is checked again.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    /**
     * 确保当前实体所用的动画文件已被注入 "hangbyhook" 动画。
     */
    public static void ensureHangByHookInjected(AnimationEvent<?> event) {
        // The location comes from the entity, so each maid model that uses its own animation file
        // is checked and injected separately.
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();

        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Not in the cache yet; checked again on a later call.
        if (animFile == null) return;
        // A reloaded file no longer holds the animation, so it is injected again.
        if (injectedModels.contains(animLocation)
                && (animFile.getAnimation(ANIM_NAME) != null || cachedHangByHookAnimation == null)) return;
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadHangByHookAnimation();
            if (anim != null) {
                // Changes the cached AnimationFile in place, so every entity sharing this location
                // sees the new animation without a reload.
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }

        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadHangByHookAnimation() {
        // A null field means either no earlier call or a failed load; in both cases the resource
        // is read again.
        if (cachedHangByHookAnimation != null) return cachedHangByHookAnimation;
        cachedHangByHookAnimation = loadAnimation(
                "geckolib/animations/hangbyhook.animation.json", ANIM_NAME);
        return cachedHangByHookAnimation;
    }

    private static Animation loadAnimation(String path, String animName) {
        // The path is resolved in this mod's own namespace, so the JSON is read from this mod's
        // assets and not from the maid model's pack.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when the file is absent, and the catch below turns that
            // into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // Only the entry named animName under the top-level animations object is used; any
                // other animations in the file are ignored.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The deserializer takes a name-to-JSON entry, so a single entry is built
                        // from the name and its element.
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached on any exception, when there is no animations object, or when the named
        // animation is absent.
        return null;
    }
}
