/*
 * On each client animation event, finds the entity's cached GeckoLib animation file and, if it has
 * no 'kun', puts in the animation read from the mod's kun.animation.json. The animation is loaded
 * inline by getOrLoadKunAnimation, which keeps a result only when deserialization succeeds, and
 * the cached instance is shared by every file. A set of handled locations stops repeat work unless
 * a file has lost kun while the animation is cached.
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
 * 按需将 kun 动画注入到模型的动画文件中。
 */
public final class KunAnimClient {

    /**
     * Null until the resource has been read and deserialized; shared by every file it is put into.
     */
    private static Animation cachedKunAnimation;
    /**
     * Locations already handled; the extra check below lets a reloaded file regain kun.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private KunAnimClient() {
    }

    /**
     * Runs once per cached animation file; a reloaded file that lost kun is injected again.
     * The location is recorded even if nothing was injected, so a failed load is not retried
     * for that model.
     */
    public static void ensureKunInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (animFile == null) {
            return;
        }
        // Example: a recorded location whose file was replaced by a reload and lacks kun falls
        // through and is injected again when the animation is cached; if it never loaded, the
        // location is skipped.
        if (injectedModels.contains(animLocation)
                && (animFile.getAnimation("kun") != null || cachedKunAnimation == null)) {
            return;
        }

        if (animFile != null && animFile.getAnimation("kun") == null) {
            Animation kunAnim = getOrLoadKunAnimation();
            if (kunAnim != null) {
                animFile.putAnimation("kun", kunAnim);
            }
        }
        injectedModels.add(animLocation);
    }

    /**
     * While the cache is null each call reads the resource again, which only happens for locations
     * not yet recorded.
     */
    private static Animation getOrLoadKunAnimation() {
        if (cachedKunAnimation != null) {
            return cachedKunAnimation;
        }
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/kun.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            // A missing resource throws here and, like parse errors, is swallowed, leaving the
            // cache null.
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("kun")) {
                        JsonElement kunElement = animations.get("kun");
                        var entry = Map.<String, JsonElement>entry("kun", kunElement);
                        // The cache is set only when the JSON has an 'animations' object
                        // containing 'kun'.
                        cachedKunAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return cachedKunAnimation;
    }
}
