/*
 * Client-side state and animation driving for circlewb. Server packets switch a maid's circlewb
 * flag on or off by UUID. Animation callbacks can query isCirclewbActive,
 * isBlockedByThisModAnimation and hasNativeParallelSlot, and start or stop play with
 * tickCirclewbParallel and stopCirclewbParallel. CIRCLEWB_ACTIVE holds maids the server has
 * switched on; CIRCLEWB_PLAYING holds maids whose controller already got the looping animation, so
 * it is set once per play. The animation is parsed once from its JSON resource, cached, and
 * injected into any model animation file that lacks it.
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

/**
 * circlewb（circlewb.animation.json）客户端支持。
 *
 * <p>
 * 由服务端下发的激活包显式开关。
 */
public final class CirclewbAnimClient {

    /**
     * parallel5 is the slot name that hasNativeParallelSlot looks for; circlewb is both the JSON
     * key and the name the animation is injected under.
     */
    public static final String PARALLEL_SLOT_NAME = "parallel5";
    public static final String CIRCLEWB_ANIM_NAME = "circlewb";

    /**
     * Keyed by maid UUID, unlike the entity-ID keyed brush request state.
     */
    private static final Set<UUID> CIRCLEWB_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CIRCLEWB_PLAYING = ConcurrentHashMap.newKeySet();

    /** 缓存 circlewb 动画，避免每 tick 读取文件 */
    private static Animation cachedCirclewbAnimation;
    /** 已注入过 circlewb 动画的模型位置，避免每帧重复加载 */
    private static final Set<ResourceLocation> injectedModels = new HashSet<>();

    private CirclewbAnimClient() {
    }

    public static void onCirclewbPacket(UUID maidId, boolean active) {
        if (active) {
            CIRCLEWB_ACTIVE.add(maidId);
        } else {
            // Deactivating also clears the playing mark, so a later reactivation sets the
            // animation again instead of being skipped.
            CIRCLEWB_ACTIVE.remove(maidId);
            CIRCLEWB_PLAYING.remove(maidId);
        }
    }

    /** 被排除的女仆始终视为未激活。 */
    public static boolean isCirclewbActive(EntityMaid maid) {
        // Exclusion overrides the server flag without removing it, so a maid that stops being
        // excluded shows circlewb again if the server still has it on.
        if (AnimBookData.isExcluded(maid))
            return false;
        return CIRCLEWB_ACTIVE.contains(maid.getUUID());
    }

    /**
     * 驱动 circlewb 动画：每个女仆仅在首次进入播放状态时设置一次动画。
     */
    public static void tickCirclewbParallel(AnimationEvent<?> event, EntityMaid maid) {
        UUID id = maid.getUUID();
        // add returns true only when the UUID was absent, so injection, the cache clear and
        // setAnimation happen on the first tick of a play, and later ticks do nothing.
        if (CIRCLEWB_PLAYING.add(id)) {
            ensureCirclewbInjected(event);
            event.getController().clearAnimationCache();
            event.getController().setAnimation(
                    new AnimationBuilder().addAnimation(CIRCLEWB_ANIM_NAME, ILoopType.EDefaultLoopTypes.LOOP));
        }
    }

    /**
     * 清除播放标记，下次 tick 时会重新设置动画。
     */
    public static void stopCirclewbParallel(EntityMaid maid) {
        // Only the playing mark is cleared and the active flag stays; if the maid is still active,
        // the next tick call starts the animation again.
        CIRCLEWB_PLAYING.remove(maid.getUUID());
    }

    /**
     * 判断女仆当前是否被其他动画占用。
     */
    public static boolean isBlockedByThisModAnimation(EntityMaid maid) {
        int animId = maid.animationId;
        // animationId 不为 0、1、156 时视为占用
        if (animId != 0 && animId != 1 && animId != 156) {
            return true;
        }
        // scare 动画进行中
        if (ScareAnimClient.isScareActive(maid))
            return true;
        // pullwb 动画进行中
        if (PullwbAnimClient.isPullwbActive(maid)) {
            return true;
        }
        return false;
    }

    /**
     * 模型的动画文件是否自带 parallel5 动画槽。
     */
    public static boolean hasNativeParallelSlot(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        // False both when the model's animation file isn't in the GeckoLib cache and when the file
        // has no parallel5 animation.
        return animFile != null && animFile.getAnimation(PARALLEL_SLOT_NAME) != null;
    }

    /**
     * 将 circlewb 动画注入模型缓存
     */
    private static void ensureCirclewbInjected(AnimationEvent<?> event) {
        ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
        AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
        if (animFile == null) {
            return;
        }
        // Unlike the choke injection, a marked file that lacks circlewb is tried again, so a
        // failed load is retried each time a maid starts playing.
        if (injectedModels.contains(animLocation) && animFile.getAnimation(CIRCLEWB_ANIM_NAME) != null) {
            return;
        }
        if (animFile.getAnimation(CIRCLEWB_ANIM_NAME) == null) {
            Animation circlewbAnim = getOrLoadCirclewbAnimation();
            if (circlewbAnim != null) {
                animFile.putAnimation(CIRCLEWB_ANIM_NAME, circlewbAnim);
            }
        }

        // Marked even if injection failed; the mark only leads to an early return once the file
        // actually holds circlewb.
        injectedModels.add(animLocation);
    }

    /**
     * 获取或加载 circlewb 动画（带缓存）
     */
    private static Animation getOrLoadCirclewbAnimation() {
        // Only a successful parse is cached; while the cache is null, each call reads and parses
        // the resource again.
        if (cachedCirclewbAnimation != null) {
            return cachedCirclewbAnimation;
        }

        ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity",
                "geckolib/animations/circlewb.animation.json");

        try {
            Minecraft mc = Minecraft.getInstance();
            Resource resource = mc.getResourceManager().getResourceOrThrow(animId);

            try (
                    Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)
            ) {
                // Only animations.circlewb is deserialized; if the file's root isn't a JSON object
                // this throws, and the outer catch absorbs it.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                if (json != null && json.has("animations")) {
                    JsonObject animations = json.getAsJsonObject("animations");
                    if (animations.has(CIRCLEWB_ANIM_NAME)) {
                        var element = animations.get(CIRCLEWB_ANIM_NAME);
                        var entry = Map.entry(CIRCLEWB_ANIM_NAME, element);

                        cachedCirclewbAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
                                entry,
                                GeckoLibCache.getInstance().parser);
                    }
                }
            }
        } catch (Exception e) {
            // 资源不存在或读取失败时静默跳过
        }

        return cachedCirclewbAnimation;
    }
}
