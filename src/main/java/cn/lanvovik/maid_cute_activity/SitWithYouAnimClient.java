/*
 * Adds the sitwithyou animation to GeckoLib animation files on the client.
 * ensureSitWithYouInjected looks up the cached AnimationFile for the animated entity's file
 * location. When that file lacks the name, it calls getOrLoadSitWithYouAnimation, which reads the
 * animation from the mod's sitwithyou.animation.json through loadAnimation and keeps it in a
 * static field. The two static collections remember which file object each location was last
 * handled with, so repeated calls for the same file return at once.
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
 * Client-side injector that adds the "sitwithyou" animation to each maid model's GeckoLib
 * animation file, once per cached file.
 */
public final class SitWithYouAnimClient {
    public static final String ANIM_NAME = "sitwithyou";

    /**
     * A location is recorded after its first attempt, whatever the outcome, so a missing file or
     * failed load is not retried for it until the cache holds another file for it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Holds the AnimationFile object last handled for each location; it is null when the cache had
     * no file there at the time.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    /**
     * Null means nothing has loaded yet or the last load failed. Failures are not stored, so a
     * later injection for another location or a replaced file reads the resource again.
     */
    private static Animation cachedSitWithYouAnimation;

    private SitWithYouAnimClient() {
    }

    public static void ensureSitWithYouInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // The files are compared by reference, so a location seen before is redone when the cache
        // now holds a different object for it. This includes a file appearing where null was
        // recorded.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }

        if (animFile != null) {
            // An existing entry with this name is left untouched, so a model that defines its own
            // sitwithyou keeps it.
            if (animFile.getAnimation(ANIM_NAME) == null) {
                Animation anim = getOrLoadSitWithYouAnimation();
                if (anim != null) {
                    // The same Animation object is put into every file that receives it.
                    animFile.putAnimation(ANIM_NAME, anim);
                }
            }
        }

        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadSitWithYouAnimation() {
        if (cachedSitWithYouAnimation != null) {
            return cachedSitWithYouAnimation;
        }

        cachedSitWithYouAnimation = loadAnimation("geckolib/animations/sitwithyou.animation.json", ANIM_NAME);
        return cachedSitWithYouAnimation;
    }

    private static Animation loadAnimation(String path, String animName) {
        // Always reads from the maid_cute_activity namespace, whatever namespace the entity's own
        // animation file uses.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", path);

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws when the JSON root is not an object; the catch below
                // turns that into a null result.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        return JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }
}
