/*
 * Adds the raoming1, raoming2 and raoming3 animations on the client to whichever GeckoLib
 * animation file a maid's model uses. It reads each animation from a bundled JSON resource and
 * puts it into the AnimationFile held by GeckoLibCache. Each animation location is tracked
 * together with the file object it was handled with, so the work repeats only when the cache
 * supplies a different object for that location. Successfully parsed animations are memoised by
 * name, while failed loads are tried again the next time a new file needs them.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;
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

/**
 * Client-only: dynamically injects raoming animations into maid models via GeckoLibCache.
 */
public final class RaomingAnimClient {
    private RaomingAnimClient() {}

    public static final String ANIM_RAOMING1 = "raoming1";
    public static final String ANIM_RAOMING2 = "raoming2";
    public static final String ANIM_RAOMING3 = "raoming3";

    /**
     * Only successful loads are stored, so a name that failed to load is read from the resource
     * again on the next injection attempt.
     */
    private static final Map<String, Animation> cachedAnimations = new HashMap<>();
    /**
     * A location is marked after its first attempt, even if its file was absent or loading failed,
     * so it is not retried while GeckoLibCache holds the same file for it. Injection changes the
     * shared AnimationFile in GeckoLibCache, so every entity using that file sees it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    /**
     * Injects raoming1/2/3 into a maid model file if not already present.
     */
    public static void ensureRaomingInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Reference comparison means a cache reload that replaces the file for a location causes
        // injection again. A null file is also recorded, so the location is retried once a real
        // file appears.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;

        if (animFile != null) {
            injectOne(animFile, ANIM_RAOMING1);
            injectOne(animFile, ANIM_RAOMING2);
            injectOne(animFile, ANIM_RAOMING3);
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static void injectOne(AnimationFile animFile, String animName) {
        // An animation the model already defines under this name is left in place.
        if (animFile.getAnimation(animName) != null) return;
        Animation anim = getOrLoadRaomingAnimation(animName);
        if (anim != null) animFile.putAnimation(animName, anim);
    }

    private static Animation getOrLoadRaomingAnimation(String animName) {
        Animation cached = cachedAnimations.get(animName);
        if (cached != null) return cached;
        // All three names come from the same JSON file, but each uncached name reads and parses
        // that file separately.
        Animation anim = loadAnimation("geckolib/animations/raoming.animation.json", animName);
        if (anim != null) cachedAnimations.put(animName, anim);
        return anim;
    }

    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);
        try {
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.server.packs.resources.Resource resource = mc.getResourceManager()
                    .getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Expects a top-level "animations" object keyed by animation name. A missing key
                // gives null, and a non-object root throws and is caught below.
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        java.util.Map.Entry<String, JsonElement> entry =
                                java.util.Map.entry(animName, element);
                        // The single animation is wrapped as a name/JSON entry and parsed with
                        // GeckoLibCache's own parser.
                        return com.github.tartaricacid.touhoulittlemaid.geckolib3.util.json.JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any exception on the way, such as a missing resource or malformed JSON, ends up here as
        // null.
        return null;
    }
}
