/*
 * Adds the "headpatother" animation, on the client, to the GeckoLib animation file that a maid's
 * model uses. ensureHeadPatOtherInjected looks up that file in the GeckoLib cache by the entity's
 * animation file location. If the file lacks the animation, it asks getOrLoadAnimation, which
 * parses the mod's own headpatother.animation.json and keeps the result in a static field. Two
 * static collections record which locations were handled, and against which cached file object, so
 * repeat events skip the work.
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
 * Client-side injection of the "headpatother" GeckoLib animation
 * into the maid's GeckoLib animation file.
 */
public final class HeadPatOtherAnimClient {
    /**
     * Used both as the key inside the loaded JSON's "animations" object and as the name the
     * animation is stored under in the maid's file.
     */
    public static final String ANIM_NAME_HEADPATOTHER = "headpatother";

    /**
     * Stays null until a load succeeds, so a failed load is tried again on the next call to
     * getOrLoadAnimation.
     */
    private static Animation cachedHeadPatOtherAnimation;
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Holds the AnimationFile object each location was last handled against, or null if the cache
     * had none then; it is compared by identity, not equals.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private HeadPatOtherAnimClient() {}

    /**
     * Example: a first call with no cached file records (loc, null); once the cache holds a file
     * F, get(loc) gives null, which is not F, so injection runs and (loc, F) is recorded.
     */
    public static void ensureHeadPatOtherInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A location is recorded even when its file is not yet in the GeckoLib cache or the load
        // fails, so each location is tried at most once per cached file.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;
        // An animation already present under the name is left in place, whether the model defined
        // it or an earlier injection added it.
        if (animFile != null && animFile.getAnimation(ANIM_NAME_HEADPATOTHER) == null) {
            Animation anim = getOrLoadAnimation();
            // A null load leaves the file unchanged, but the location is still recorded below.
            if (anim != null) animFile.putAnimation(ANIM_NAME_HEADPATOTHER, anim);
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadAnimation() {
        if (cachedHeadPatOtherAnimation != null) return cachedHeadPatOtherAnimation;
        cachedHeadPatOtherAnimation = loadAnimation();
        return cachedHeadPatOtherAnimation;
    }

    private static Animation loadAnimation() {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/" + ANIM_NAME_HEADPATOTHER + ".animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResourceOrThrow throws when the resource is absent; the catch below turns that
            // into a null result.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(ANIM_NAME_HEADPATOTHER)) {
                        JsonElement element = animations.get(ANIM_NAME_HEADPATOTHER);
                        Map.Entry<String, JsonElement> entry = Map.entry(ANIM_NAME_HEADPATOTHER, element);
                        // The deserializer takes a name and JSON pair, so the element is wrapped
                        // in an entry under the animation name.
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
