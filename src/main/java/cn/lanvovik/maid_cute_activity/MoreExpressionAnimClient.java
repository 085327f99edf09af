/*
 * Client-side tracking and playback of the sad and wuyu expressions sent by the server for each
 * maid. onPacket records the chosen animation and the game tick at which it ends, or clears both
 * when the duration is zero or less. isMoreExpressionActive expires entries lazily by comparing
 * against the level's game time. tickMoreExpressionParallel starts the looping animation only once
 * per activation, tracked by EXPRESSION_PLAYING. Before starting, it patches the model's cached
 * GeckoLib animation file with sad and wuyu clips read from the mod's expression.animation.json
 * when that file lacks them.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;

public final class MoreExpressionAnimClient {

    public static final String PARALLEL_SLOT_NAME = "parallel0";
    public static final String SAD_ANIM_NAME = "sad";
    public static final String WUYU_ANIM_NAME = "wuyu";
    /**
     * These three concurrent maps share the maid UUID as key and are always cleared together.
     */
    private static final Map<UUID, Integer> ANIM_CHOICES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> EXPRESSION_END_GAME_TIME = new ConcurrentHashMap<>();
    private static final Set<UUID> EXPRESSION_PLAYING = ConcurrentHashMap.newKeySet();
    /**
     * A null value means not yet loaded or loading failed, and in either case the next request
     * reads the JSON again.
     */
    private static Animation cachedSadAnimation;
    private static Animation cachedWuyuAnimation;
    /**
     * Entries are only ever added, so each animation file location is patched at most once per
     * cached file. A location also counts as done when its file was absent or loading failed, so
     * that location is not retried until the cache holds another file for it.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Holds the AnimationFile instance that was patched, compared by reference so that a replaced
     * cache entry for the same location gets patched again.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private MoreExpressionAnimClient() {
    }

    public static void onPacket(UUID maidId, int animIndex, int durationTicks) {
        // A duration of zero or less is the stop signal; it clears all state for the maid.
        if (durationTicks <= 0) {
            ANIM_CHOICES.remove(maidId);
            EXPRESSION_END_GAME_TIME.remove(maidId);
            EXPRESSION_PLAYING.remove(maidId);
            return;
        }
        Level level = Minecraft.getInstance().level;
        // With no client level loaded, the packet is dropped because no end tick can be computed.
        if (level == null) {
            return;
        }
        ANIM_CHOICES.put(maidId, animIndex);
        // For example, arriving at game time 1000 with a duration of 100 gives an end of 1100, so
        // the expression is active through tick 1099. Removing the playing flag makes a repeated
        // packet restart the animation with the new choice.
        EXPRESSION_END_GAME_TIME.put(maidId, level.getGameTime() + durationTicks);
        EXPRESSION_PLAYING.remove(maidId);
    }

    public static boolean isMoreExpressionActive(EntityMaid maid) {
        // Maids that AnimBookData excludes never report an active expression, even with stored
        // state.
        if (AnimBookData.isExcluded(maid)) {
            return false;
        }
        Long endTick = EXPRESSION_END_GAME_TIME.get(maid.getUUID());
        if (endTick == null) {
            return false;
        }
        // Expiry is checked lazily here; reaching the end tick clears all three maps.
        if (maid.level().getGameTime() >= endTick) {
            ANIM_CHOICES.remove(maid.getUUID());
            EXPRESSION_END_GAME_TIME.remove(maid.getUUID());
            EXPRESSION_PLAYING.remove(maid.getUUID());
            return false;
        }
        return true;
    }

    public static void tickMoreExpressionParallel(AnimationEvent<?> event, EntityMaid maid) {
        UUID id = maid.getUUID();
        // Set.add returns true only for the first tick of an activation, so the controller is
        // reset and given the animation once, and later ticks leave it playing.
        if (EXPRESSION_PLAYING.add(id)) {
            ensureInjected(event);
            event.getController().clearAnimationCache();
            event.getController().setAnimation(new AnimationBuilder().addAnimation(getChosenAnimName(maid), ILoopType.EDefaultLoopTypes.LOOP));
        }
    }

    public static String getChosenAnimName(EntityMaid maid) {
        Integer idx = ANIM_CHOICES.get(maid.getUUID());
        // Index 1 selects wuyu; any other index, or no entry, falls back to sad.
        return (idx != null && idx == 1) ? WUYU_ANIM_NAME : SAD_ANIM_NAME;
    }

    public static void stopMoreExpression(EntityMaid maid) {
        EXPRESSION_PLAYING.remove(maid.getUUID());
    }

    /**
     * True only when the model's cached animation file already defines the parallel0 animation.
     */
    public static boolean hasNativeParallelSlot(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        return animFile != null && animFile.getAnimation(PARALLEL_SLOT_NAME) != null;
    }

    private static void ensureInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Skips only when this location was handled and the cache still holds the same file
        // object.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
            return;
        }

        // Only names the model lacks are filled in, so a model's own sad or wuyu animation is
        // never replaced.
        if (animFile != null) {
            if (animFile.getAnimation(SAD_ANIM_NAME) == null) {
                Animation sadAnim = getOrLoadExpressionAnimation(SAD_ANIM_NAME);
                if (sadAnim != null) {
                    animFile.putAnimation(SAD_ANIM_NAME, sadAnim);
                }
            }
            if (animFile.getAnimation(WUYU_ANIM_NAME) == null) {
                Animation wuyuAnim = getOrLoadExpressionAnimation(WUYU_ANIM_NAME);
                if (wuyuAnim != null) {
                    animFile.putAnimation(WUYU_ANIM_NAME, wuyuAnim);
                }
            }
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    /**
     * Each name is read from the same JSON file independently, so loading both reads the resource
     * twice.
     */
    private static Animation getOrLoadExpressionAnimation(String animName) {
        if (SAD_ANIM_NAME.equals(animName) && cachedSadAnimation != null) {
            return cachedSadAnimation;
        }
        if (WUYU_ANIM_NAME.equals(animName) && cachedWuyuAnimation != null) {
            return cachedWuyuAnimation;
        }

        // 从资源中的 JSON 加载动画
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath(
                "maid_cute_activity", "geckolib/animations/expression.animation.json");
        Animation loaded = null;
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // A root that is not a JSON object makes getAsJsonObject throw, which the catch
                // below turns into a null result.
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(animName)) {
                        JsonElement element = animations.get(animName);
                        // The name and JSON body are wrapped as a map entry because the
                        // deserializer takes one.
                        Map.Entry<String, JsonElement> entry = Map.entry(animName, element);
                        loaded = JsonAnimationUtils
                                .deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception e) {
            // 忽略，loaded 将保持 null
        }

        // The result is cached even when null. Any name other than sad goes to the wuyu cache;
        // only these two names are passed in here.
        if (SAD_ANIM_NAME.equals(animName)) {
            cachedSadAnimation = loaded;
            return cachedSadAnimation;
        } else {
            cachedWuyuAnimation = loaded;
            return cachedWuyuAnimation;
        }
    }
}
