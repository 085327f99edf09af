/*
 * Adds the restwithyou animation on the client to the GeckoLib animation file used by a maid's
 * model, taking it from a bundled JSON resource. Each location is marked with the file object it
 * was handled with. The work repeats only if GeckoLibCache later holds a different object for that
 * location. A loaded animation is kept in a static field and reused for every model. A failed load
 * leaves the field null, so the resource is read again at the next injection attempt.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Client-only: dynamically injects restwithyou animation into maid models via GeckoLibCache.
 */
public final class RestWithYouAnimClient {
    private RestWithYouAnimClient() {}

    public static final String ANIM_NAME = "restwithyou";

    /**
     * Stays null after a failed load, which is why getOrLoadRestWithYouAnimation retries the read.
     */
    private static Animation cachedRestWithYouAnimation;
    /**
     * A location is marked after its first attempt whether or not injection succeeded, so it is
     * not retried while the cache holds the same file for it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Stores the exact file object per location, which the check in ensureRestWithYouInjected
     * compares by reference.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    /**
     * Injects restwithyou into a maid model file if not already present.
     */
    public static void ensureRestWithYouInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A reload that swaps in a new file object fails this reference check, so the animation is
        // added again to the new file.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;

        // A model that already defines restwithyou keeps its own version, and a null file is only
        // recorded.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadRestWithYouAnimation();
            if (anim != null) animFile.putAnimation(ANIM_NAME, anim);
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadRestWithYouAnimation() {
        if (cachedRestWithYouAnimation != null) return cachedRestWithYouAnimation;
        // The result may be null, and the next call then reads the resource again.
        cachedRestWithYouAnimation = loadAnimation("geckolib/animations/restwithyou.animation.json", ANIM_NAME);
        return cachedRestWithYouAnimation;
    }

    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.server.packs.resources.Resource resource = mc.getResourceManager()
                    .getResourceOrThrow(animId);
            try (java.io.Reader reader = new java.io.InputStreamReader(
                    resource.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader)
                        .getAsJsonObject();
                // Expects a top-level "animations" object keyed by animation name, and the lookup
                // takes only the restwithyou entry.
                if (json != null && json.has("animations")) {
                    com.google.gson.JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        com.google.gson.JsonElement element = animations.get(animName);
                        java.util.Map.Entry<String, com.google.gson.JsonElement> entry =
                                java.util.Map.entry(animName, element);
                        return com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {}
        // A missing resource, unreadable JSON or parser failure all lead here and return null.
        return null;
    }
}
