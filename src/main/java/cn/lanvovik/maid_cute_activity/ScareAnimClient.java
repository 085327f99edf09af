package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;

/**
 * Client-side scare animation handling.
 * Handles network state tracking and injects the "scare" animation into the model at runtime.
 */
public final class ScareAnimClient {

    public static final String SCARE_ANIM_NAME = "scare";

    /** Parallel slot name checked in the model's animation file. */
    public static final String PARALLEL_SLOT_NAME = "parallel7";

    /** When a maid's scare state should end, keyed by maid UUID (gameTime). */
    private static final Map<UUID, Long> SCARE_END_GAME_TIME = new ConcurrentHashMap<>();

    /** Whether we are currently playing parallel scare on this maid (UUID). */
    private static final Set<UUID> SCARE_PLAYING = ConcurrentHashMap.newKeySet();

    private static Animation cachedScareAnimation;
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private ScareAnimClient() {}

    /** Called on client when receiving the scare packet. */
    public static void onScarePacket(UUID maidId, int durationTicks) {
        // A zero or negative duration cancels: it clears both the end time and the playing flag.
        if (durationTicks <= 0) {
            SCARE_END_GAME_TIME.remove(maidId);
            SCARE_PLAYING.remove(maidId);
            return;
        }
        Level level = Minecraft.getInstance().level;
        // Example: game time 1000 plus 60 ticks ends at 1060. A new packet overwrites the end time
        // but keeps the playing flag, so a running loop is not restarted.
        long endTick = level.getGameTime() + durationTicks;
        SCARE_END_GAME_TIME.put(maidId, endTick);
    }

    /** Returns true if the maid is in scare state (from network/sync). */
    public static boolean isScareActive(EntityMaid maid) {
        // Excluded maids never count as scared. Their stored end time is left as it is.
        if (AnimBookData.isExcluded(maid)) return false;
        Long endTick = SCARE_END_GAME_TIME.get(maid.getUUID());
        if (endTick == null) return false;
        // Expiry is lazy and happens only here, at or after the end tick. Clearing the playing
        // flag lets a later scare start the loop again.
        if (maid.level().getGameTime() >= endTick) {
            SCARE_END_GAME_TIME.remove(maid.getUUID());
            SCARE_PLAYING.remove(maid.getUUID());
            return false;
        }
        return true;
    }

    /** Starts the looping scare animation on the controller once per scare. */
    public static void tickScareParallel(AnimationEvent<?> event, EntityMaid maid) {
        UUID id = maid.getUUID();
        // add returns true only on the first call for each scare. Injection and setAnimation
        // therefore run once, and later ticks leave the loop running.
        if (SCARE_PLAYING.add(id)) {
            // Injection comes first so the model's file already holds "scare" when the controller
            // is given that name.
            ensureScareInjected(event);
            event.getController().clearAnimationCache();
            event.getController().setAnimation(
                new AnimationBuilder()
                    .addAnimation(SCARE_ANIM_NAME, ILoopType.EDefaultLoopTypes.LOOP)
            );
        }
    }

    /**
     * Drops only the playing flag. If the scare is still active, the next tickScareParallel call
     * starts the loop again.
     */
    public static void stopScareParallel(EntityMaid maid) {
        SCARE_PLAYING.remove(maid.getUUID());
    }

    /** True when model declares the native parallel slot. */
    public static boolean hasNativeParallelSlot(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        return animFile != null && animFile.getAnimation(PARALLEL_SLOT_NAME) != null;
    }

    /**
     * Ensures the scare animation is injected into the model's AnimationFile.
     */
    private static void ensureScareInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // A handled location is skipped unless its current file lacks the scare animation,
        // as happens when a resource reload rebuilds the file.
        if (injectedModels.contains(animLocation)
            && (animFile == null || animFile.getAnimation(SCARE_ANIM_NAME) != null)) return;

        if (animFile != null && animFile.getAnimation(SCARE_ANIM_NAME) == null) {
            Animation scareAnim = getOrLoadScareAnimation();
            if (scareAnim != null) {
                animFile.putAnimation(SCARE_ANIM_NAME, scareAnim);
            }
        }
        injectedModels.add(animLocation);
    }

    private static Animation getOrLoadScareAnimation() {
        // Only a successful load is cached. After a failure, the next new model location retries.
        if (cachedScareAnimation != null) return cachedScareAnimation;

        ResourceLocation animId =
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/scare.animation.json");

        // Any failure (missing resource, bad JSON, no "scare" entry) is swallowed and leaves the
        // cache null.
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(SCARE_ANIM_NAME)) {
                        Map.Entry<String, JsonElement> entry =
                            Map.entry(SCARE_ANIM_NAME, animations.get(SCARE_ANIM_NAME));
                        cachedScareAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                            entry, GeckoLibCache.getInstance().parser
                        );
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return cachedScareAnimation;
    }
}
