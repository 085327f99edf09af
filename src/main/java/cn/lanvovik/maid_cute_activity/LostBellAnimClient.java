/*
 * Registers six looping animation states, lostbell1 to lostbell6, during client setup, and each
 * one's predicate matches when the maid's animationId equals 167 plus its index. On a match,
 * ensureLostBellInjected takes the GeckoLib cached AnimationFile for the entity's animation
 * location and adds any lostbell animation it lacks. Each animation is read from
 * lostbell.animation.json on first need and kept in its own static field. The set and map of
 * processed locations let repeat calls return early until the cache holds a different file object
 * for that location.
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
 * 女仆铃铛动画注入（6 个独立动画）
 *
 * 6 个动画各自注册一个 ILoopType.LOOP 状态，按 animationId 匹配。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LostBellAnimClient {
    /**
     * 铃铛 1 号动画的 animationId
     *
     * 铃铛动画为连续的 6 个 ID（167-172），对应 lostbell1-6
     */
    public static final int LOSTBELL1_ANIM_ID = 167;
    
    /**
     * One cache slot per bell index, filled only by getOrLoadLostBellAnimation. Null means not yet
     * loaded or the last load failed, so a failed load is tried again the next time that animation
     * is missing from a file.
     */
    private static Animation cachedLostbell1 = null;
    private static Animation cachedLostbell2 = null;
    private static Animation cachedLostbell3 = null;
    private static Animation cachedLostbell4 = null;
    private static Animation cachedLostbell5 = null;
    private static Animation cachedLostbell6 = null;
    
    /**
     * Locations are marked done after one pass, even if the file was missing from the GeckoLib
     * cache. A location is done again once the cache holds another file for it, as after a
     * resource reload.
     */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();
    /**
     * Holds the exact AnimationFile object seen on the last pass for each location, including null
     * when the cache had none. ensureLostBellInjected compares it by identity, so a new file
     * object for the location triggers another pass.
     */
    private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

    private LostBellAnimClient() {}

    /**
     * enqueueWork defers registration to the main thread after the parallel setup phase.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // 注册 6 个独立的 AnimationState
        event.enqueueWork(() -> {
            for (int i = 0; i < 6; i++) {
                // The loop variable i changes on every iteration, so the lambda captures this
                // effectively final copy instead.
                final int index = i;
                // Every state uses priority 0 and LOOP. The state name matches the key that
                // ensureLostBellInjected uses for the animation in the file.
                AnimationManager.getInstance().register(new AnimationState(
                    "lostbell" + (i + 1),
                    ILoopType.EDefaultLoopTypes.LOOP,
                    0,
                    (maid, animEvent) -> {
                        // Example: index 2 matches animationId 169, which is lostbell3. Injection
                        // runs before true is returned, so the animation is already in the file
                        // when this state plays it.
                        if (maid instanceof EntityMaid em && em.animationId == LOSTBELL1_ANIM_ID + index) {
                            ensureLostBellInjected(animEvent);
                            return true;
                        }
                        return false;
                    }));
            }
        });
    }

    /**
     * 确保铃铛动画已注入到 GeckoLib 缓存中
     *
     * 动画从 lostbell.animation.json 读取，
     * 该 JSON 包含 lostbell1-6 共 6 个动画
     */
    public static void ensureLostBellInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // Returns early only when this location was processed before and the cache still holds the
        // same object. Two nulls also count as equal, so an absent file is not retried until one
        // appears.
        if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) return;

        // If there is no cached file, nothing is patched, but the location is still recorded
        // below.
        if (animFile != null) {
            // 注入所有铃铛相关动画
            for (int i = 0; i < 6; i++) {
                String animName = "lostbell" + (i + 1);
                // Animations already in the file are never replaced. Only missing names are
                // filled.
                if (animFile.getAnimation(animName) == null) {
                    Animation anim = getOrLoadLostBellAnimation(i);
                    if (anim != null) {
                        animFile.putAnimation(animName, anim);
                    }
                }
            }
        }
        injectedModels.add(animLocation);
        injectedFiles.put(animLocation, animFile);
    }

    /**
     * Callers pass 0 to 5, and each index maps to one cache field.
     */
    private static Animation getOrLoadLostBellAnimation(int index) {
        Animation cached = switch (index) {
            case 0 -> cachedLostbell1;
            case 1 -> cachedLostbell2;
            case 2 -> cachedLostbell3;
            case 3 -> cachedLostbell4;
            case 4 -> cachedLostbell5;
            default -> cachedLostbell6;
        };
        if (cached != null) return cached;
        
        // The whole JSON file is opened and parsed again for each animation that is not cached. A
        // first injection can therefore parse it up to six times.
        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/lostbell.animation.json");
        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the root is not an object, and that exception is
                // caught below.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    String targetAnimName = "lostbell" + (index + 1);
                    if (animations.has(targetAnimName)) {
                        JsonElement element = animations.get(targetAnimName);
                        java.util.Map.Entry<String, JsonElement> entry = java.util.Map.entry(targetAnimName, element);
                        Animation anim = JsonAnimationUtils.deserializeJsonToAnimation(entry, GeckoLibCache.getInstance().parser);
                        
                        // 缓存到对应的字段
                        switch (index) {
                            case 0 -> cachedLostbell1 = anim;
                            case 1 -> cachedLostbell2 = anim;
                            case 2 -> cachedLostbell3 = anim;
                            case 3 -> cachedLostbell4 = anim;
                            case 4 -> cachedLostbell5 = anim;
                            default -> cachedLostbell6 = anim;
                        }
                        return anim;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
