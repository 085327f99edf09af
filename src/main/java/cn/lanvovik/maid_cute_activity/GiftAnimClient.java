/*
 * Adds a "gift1" animation, read from this mod's gift animation JSON, to GeckoLib animation files
 * that do not define it. The parsed animation is cached after the first successful load. Each
 * animation file location is remembered together with the file instance it was handled for, so a
 * cache holding new instances is handled again. Any load failure yields null and leaves the model
 * without the animation.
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

public final class GiftAnimClient {

    public static final String ANIM_NAME = "gift1";

    /**
     * Stays null after a failed load, so the load is retried the next time a file needs the
     * animation.
     */
    private static Animation cachedAnimation;
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Stores the exact AnimationFile instance last handled per location; the reference comparison
     * detects when the cache holds a new instance.
     */
    private static final Map<ResourceLocation, AnimationFile> handledFiles = new HashMap<>();

    private GiftAnimClient() {
    }

    // Adds the gift animation to the model's animation file once, if the model lacks it
    public static void ensureGiftInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Each loaded animation file is handled once, whether or not the injection succeeded.
        if (injectedModels.contains(animLocation) && handledFiles.get(animLocation) == animFile) return;
        // A model that already defines gift1 keeps its own version.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }

        handledFiles.put(animLocation, animFile);
        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadAnimation() {
        if (cachedAnimation != null) return cachedAnimation;
        cachedAnimation = loadAnimation();
        return cachedAnimation;
    }

    /**
     * Takes the "gift1" entry under "animations" and converts it with GeckoLib's deserializer,
     * using the cache's parser. A missing resource, malformed JSON or a root that is not an object
     * throws and ends in null.
     */
    private static Animation loadAnimation() {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/gift.animation.json"
        );

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Missing keys give null without an exception.
                if (json == null || !json.has("animations")) return null;

                JsonObject animations = json.getAsJsonObject("animations");
                if (!animations.has(ANIM_NAME)) return null;

                JsonElement element = animations.get(ANIM_NAME);
                Map.Entry<String, JsonElement> entry = Map.entry(ANIM_NAME, element);
                return JsonAnimationUtils.deserializeJsonToAnimation(
                        entry, GeckoLibCache.getInstance().parser
                );
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
