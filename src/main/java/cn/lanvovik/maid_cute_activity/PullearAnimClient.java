/*
 * Adds a pullear animation to a maid model's cached GeckoLib animation file on the client, but
 * only when that file has none under that name. ensurePullearInjected looks up the file for the
 * animatable's animation location in GeckoLibCache and, if the name is missing, gets the animation
 * from getOrLoadPullearAnimation. That method parses this mod's JSON resource through
 * loadAnimation and keeps the result. Two static collections record each handled location and the
 * file instance it held. A file is therefore processed once, and a replaced file is processed
 * again.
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
 * 客户端：为 maid geo 模型注入 <code>pullear</code> 动画。
 * <p>流程：{@link #ensurePullearInjected} ->
 * 检查模型动画文件是否已有 pullear -> 若无则从本 mod resources 加载 json -> putAnimation。
 * 每个动画文件实例只处理一次。
 */
public final class PullearAnimClient {

    public static final String ANIM_NAME = "pullear";

    /**
     * Holds the parsed animation after a successful load and stays null after a failed one, so a
     * later request for another location or a replaced file reads the resource again.
     */
    private static Animation cachedPullearAnimation;
    /**
     * Paired with injectedFiles: a location counts as handled only while the cache still maps it
     * to the same AnimationFile instance, compared by identity.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private PullearAnimClient() {}

    public static void ensurePullearInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Each cached animation file is handled at most once; a reload that replaces the file
        // makes the location eligible again.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }
        if (animFile != null) {
            // An animation already present under this name, from the model itself or an earlier
            // injection, is left untouched.
            if (animFile.getAnimation(ANIM_NAME) == null) {
                Animation anim = getOrLoadPullearAnimation();
                if (anim != null) {
                    // This changes the shared cached file instance, so every entity whose model
                    // uses this animation location sees the added animation.
                    animFile.putAnimation(ANIM_NAME, anim);
                }
            }
        }
        // The location is marked even when no file was cached or loading failed, so that file is
        // not retried until it is replaced.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadPullearAnimation() {
        if (cachedPullearAnimation != null) {
            return cachedPullearAnimation;
        }
        cachedPullearAnimation = loadAnimation("geckolib/animations/pullear.animation.json", ANIM_NAME);
        return cachedPullearAnimation;
    }

    private static Animation loadAnimation(String path, String animName) {
        // The namespace is fixed to maid_cute_activity, so the JSON is read from this mod's
        // resources whichever model asks.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when the file is missing, and the catch below turns that
            // into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The deserializer takes a name-to-JSON entry, so one entry is built for
                        // the wanted animation found under the top-level animations object.
                        Map.Entry<String, JsonElement> entry =
                                Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser
                        );
                    }
                }
            }
        } catch (Exception e) {
            // resource not found or deserialize failure
        }
        // Reached on a missing resource, a missing animations object or name, or any parse error.
        return null;
    }
}
