/*
 * Registers, on the client, a looping "maidsit" animation state whose predicate matches maids with
 * animationId 102. On each match it makes sure the maid's GeckoLib animation file contains a
 * "maidsit" animation. That animation is parsed once from the mod's newidle.animation.json
 * resource, cached, and added only to files that lack one. A set and a map record which file
 * object each location was last handled with, so the work reruns only when GeckoLibCache holds a
 * different object for that location.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationState;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MaidsitAnimClient {

    /**
     * Same value that MaidsitHandler assigns to animationId on the server and sends to nearby
     * clients.
     */
    private static final int MAIDSIT_ANIM_ID = 102;

    /**
     * Stays null until a load succeeds; after a failed load, the next call to
     * getOrLoadMaidsitAnimation reads the resource again.
     */
    private static Animation cachedMaidsitAnimation;

    /**
     * Animation file locations already handled. A location is marked even when injection did not
     * happen, so it is not retried until the cache holds another file for it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Holds the file object seen when a location was handled, compared by identity. A location
     * whose file was absent stores null, and later calls skip it while the cache still returns
     * null.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued with enqueueWork so it runs on the main thread rather than during
        // parallel mod setup.
        event.enqueueWork(() -> AnimationManager.getInstance().register(
                new AnimationState("maidsit", ILoopType.EDefaultLoopTypes.LOOP, 0,
                        (maid, animEvent) -> {
                            // Injection runs as a side effect of the predicate, the first time a
                            // maid in this pose is animated with a given file. Returning true
                            // selects this state.
                            if (maid instanceof EntityMaid entityMaid
                                    && entityMaid.animationId == MAIDSIT_ANIM_ID) {
                                ensureMaidsitInjected(animEvent);
                                return true;
                            }
                            return false;
                        })
        ));
    }

    private static void ensureMaidsitInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skips only when this location was handled and the cache still maps it to the same
        // object. For example, a reload that creates a new AnimationFile fails the check, and
        // injection reruns.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }

        // A "maidsit" animation already in the file is left untouched.
        if (animFile != null && animFile.getAnimation("maidsit") == null) {
            Animation maidsitAnim = getOrLoadMaidsitAnimation();
            if (maidsitAnim != null) {
                animFile.putAnimation("maidsit", maidsitAnim);
            }
        }
        // Also reached when the file is not yet in GeckoLibCache or loading failed. That location
        // is then skipped until the cache holds another file for it.
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadMaidsitAnimation() {
        if (cachedMaidsitAnimation != null) {
            return cachedMaidsitAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity",
                "geckolib/animations/newidle.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // Only the "maidsit" entry under "animations" is deserialized; any other
                // animations in the resource are ignored.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("maidsit")) {
                        JsonElement maidsitElement = animations.get("maidsit");
                        // The deserializer takes a name and JSON pair, so the key and element are
                        // wrapped as a map entry.
                        Map.Entry<String, JsonElement> entry = Map.entry("maidsit", maidsitElement);
                        cachedMaidsitAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Any failure, such as a missing resource or a parse error, leaves the cache null, so null
        // is returned.
        return cachedMaidsitAnimation;
    }
}
