/*
 * Adds a "mercy" GeckoLib animation, read from the mod's mercy.animation.json resource, to the
 * animation file of the maid being animated when that file lacks one. ensureMercyInjected takes
 * the current animation event and looks up the file in GeckoLibCache. A set plus a map remember
 * which file object each location was last handled with, so the work reruns only when the cache
 * holds a different object. The parsed animation is cached after the first successful load.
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
 * Provides lazy injection of the 'mercy' GeckoLib animation into the maid's AnimationFile.
 */
public final class MercyAnimClient {

    /**
     * Used both as the key looked up under "animations" in the resource and as the name the
     * animation is stored under in the file.
     */
    public static final String ANIM_NAME = "mercy";

    /**
     * Remains null until a load succeeds; a failed load is retried the next time an unhandled file
     * needs the animation.
     */
    private static Animation cachedMercyAnimation;
    /**
     * Model animation file locations already handled, each at most once per loaded animation file.
     * A location is added even when nothing was injected.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * A location whose file was absent stores null. Since null equals null, later calls skip it
     * while the cache still has no file.
     */
    private static final Map<ResourceLocation, AnimationFile> handledFiles = new HashMap<>();

    private MercyAnimClient() {
    }

    /**
     * Ensures the 'mercy' animation is available in the maid's AnimationFile.
     */
    public static void ensureMercyInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Compared by identity, so a newly loaded AnimationFile for the same location is handled
        // again.
        if (injectedModels.contains(animLocation) && handledFiles.get(animLocation) == animFile) {
            return;
        }
        // An existing "mercy" animation in the file is kept as is.
        if (animFile != null && animFile.getAnimation(ANIM_NAME) == null) {
            Animation anim = getOrLoadMercyAnimation();
            if (anim != null) {
                animFile.putAnimation(ANIM_NAME, anim);
            }
        }
        // Marked even when the file is missing or loading failed, so that model is not retried until its file is reloaded.
        injectedModels.add(animLocation);
        handledFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadMercyAnimation() {
        if (cachedMercyAnimation != null) {
            return cachedMercyAnimation;
        }
        // If loadAnimation returns null, the cache stays null and a later call tries again.
        cachedMercyAnimation = loadAnimation("geckolib/animations/mercy.animation.json", ANIM_NAME);
        return cachedMercyAnimation;
    }

    /**
     * Resolves the path in the mod's namespace and returns the named animation, or null when the
     * resource has no "animations" object, lacks that name, or anything throws.
     */
    private static Animation loadAnimation(String path, String animName) {
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", path);

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // A root that is not a JSON object throws here, and the method then returns null.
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
        } catch (Exception ignored) { }
        return null;
    }
}
