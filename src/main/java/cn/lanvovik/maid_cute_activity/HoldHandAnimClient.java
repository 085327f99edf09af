/*
 * Puts the two hand-holding animations, holdlefthand and holdrighthand, into the GeckoLib
 * animation file used by a maid's model on the client. ensureHoldHandInjected fills in whichever
 * names the cached file lacks. It fetches each through getOrLoad, which parses it once from the
 * mod's holdhand.animation.json and remembers the result per name, even a failed null. A location
 * is recorded only when its file was present in the cache, so a missing file is looked up again on
 * every call.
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
 * Client-side injection of holdhand GeckoLib animations directly into the
 * maid's GeckoLib animation file.
 */
public final class HoldHandAnimClient {
    public static final String ANIM_LEFT_HAND = "holdlefthand";
    public static final String ANIM_RIGHT_HAND = "holdrighthand";

    private static final String ANIM_FILE = "geckolib/animations/holdhand.animation.json";
    /**
     * The names injected, in this order; each is read separately from the same JSON file.
     */
    private static final String[] ALL_ANIMS = {ANIM_LEFT_HAND, ANIM_RIGHT_HAND};

    /**
     * Maps each name to its parsed Animation, or to null after a failed load.
     */
    private static final Map<String, Animation> CACHE = new HashMap<>();
    private static final Set<ResourceLocation> INJECTED_MODELS = new HashSet<>();
    /**
     * The AnimationFile object each location was handled against; it is compared by identity, so a
     * different object at the same location is injected again.
     */
    private static final Map<ResourceLocation, AnimationFile> INJECTED_FILES = new HashMap<>();

    private HoldHandAnimClient() {
    }

    public static void ensureHoldHandInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (INJECTED_MODELS.contains(animLocation) && INJECTED_FILES.get(animLocation) == animFile) return;
        // True exactly when a file was found, whatever was added, so a file whose entries failed
        // to load is still recorded and not retried.
        boolean changed = animFile != null;
        if (animFile != null) {
            for (String name : ALL_ANIMS) {
                // Each name is checked on its own, so a file that already has one hand animation
                // only receives the other.
                if (animFile.getAnimation(name) == null) {
                    Animation anim = getOrLoad(name);
                    if (anim != null) {
                        animFile.putAnimation(name, anim);
                    }
                }
            }
        }
        // With no cached file, nothing is recorded, and the next event repeats the lookup.
        if (changed) {
            INJECTED_MODELS.add(animLocation);
            INJECTED_FILES.put(animLocation, animFile);
        }
    }

    private static Animation getOrLoad(String name) {
        // containsKey rather than a null check, so a name whose load failed keeps returning its
        // cached null without reading the file again.
        if (CACHE.containsKey(name)) return CACHE.get(name);
        Animation anim = loadAnimation(name);
        CACHE.put(name, anim);
        return anim;
    }

    /**
     * Opens and parses the whole file once for each name, so the two names cost two reads on first
     * use.
     */
    private static Animation loadAnimation(String name) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", ANIM_FILE);
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(name)) {
                        JsonElement element = animations.get(name);
                        Map.Entry<String, JsonElement> entry = Map.entry(name, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when the file, its "animations" object or the named entry is missing, or when
        // any step throws.
        return null;
    }
}
