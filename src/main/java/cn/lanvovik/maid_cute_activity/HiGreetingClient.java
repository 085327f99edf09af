/*
 * Registers a play-once "hi" animation state with the maid AnimationManager at client setup. Its
 * predicate stays true while a maid's animationId equals HI_ANIM_ID and HI_ANIM_DURATION_MS have
 * not yet passed since animationRecordTime. On matching frames, ensureHiInjected first puts the
 * "hi" animation into that model's GeckoLib file, so the state has something to play. That
 * animation is parsed from the mod's newidle.animation.json and cached statically. Once the time
 * is up, the predicate clears animationId, which ends the greeting.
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

/**
 * Client-side registration for the "hi" greeting animation.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HiGreetingClient {
    /**
     * The animationId value that selects the greeting; any other value makes the predicate return
     * false.
     */
    private static final int HI_ANIM_ID = 100;

    /**
     * Example: with the id recorded at time T, a frame at T+1400 keeps playing; at T+1600 the
     * elapsed 1600 exceeds 1500, so the id is reset.
     */
    private static final long HI_ANIM_DURATION_MS = 1500;

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration goes through enqueueWork so it runs on the main thread instead of during
        // parallel mod setup.
        event.enqueueWork(() -> AnimationManager.getInstance().register(
                new AnimationState("hi", ILoopType.EDefaultLoopTypes.PLAY_ONCE, 2,
                        (maid, animEvent) -> {
                            // Entities that are not an EntityMaid, and maids with another id,
                            // return false and leave the id untouched.
                            if (maid instanceof EntityMaid entityMaid
                                    && entityMaid.animationId == HI_ANIM_ID) {
                                // Called on each matching frame, but it returns early after the
                                // first one for the same cached file.
                                ensureHiInjected(animEvent);

                                // Reset the animation id once the greeting has run its course
                                long elapsed = System.currentTimeMillis() - entityMaid.animationRecordTime;
                                if (elapsed > HI_ANIM_DURATION_MS) {
                                    // Setting 0 stops later frames from matching, so the greeting
                                    // does not restart until the id is set to 100 again.
                                    entityMaid.animationId = 0;
                                    return false;
                                }
                                return true;
                            }
                            return false;
                        }
                )
        ));
    }

    // The "hi" animation is read from the mod's newidle.animation.json and injected
    // into the maid entity's GeckoLib animation file on first play.

    private static Animation cachedHiAnimation;
    /**
     * A location is recorded even when its file was absent or the load failed, so each location is
     * tried only once per cached file.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * The AnimationFile object each location was handled against, compared by identity in
     * ensureHiInjected.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private static void ensureHiInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A different AnimationFile object at the same location, or a file appearing where null
        // was recorded, runs the injection again.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;
        // A "hi" entry the model already defines is kept rather than replaced.
        if (animFile != null && animFile.getAnimation("hi") == null) {
            Animation hiAnim = getOrLoadHiAnimation();
            if (hiAnim != null) animFile.putAnimation("hi", hiAnim);
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    private static Animation getOrLoadHiAnimation() {
        // Only a successful parse fills the cache; a missing file or entry leaves it null, so the
        // file is read again the next time injection runs.
        if (cachedHiAnimation != null) return cachedHiAnimation;
        // The file is newidle.animation.json rather than one named after the animation, so "hi" is
        // looked up as one entry among that file's animations.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/newidle.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has("hi")) {
                        JsonElement hiElement = animations.get("hi");
                        Map.Entry<String, JsonElement> entry = Map.entry("hi", hiElement);
                        cachedHiAnimation = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Null when the file, the "animations" object or the "hi" entry is missing, or when
        // anything throws.
        return cachedHiAnimation;
    }
}
