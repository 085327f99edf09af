/*
 * Server-side toggle of a "flattened" state for maids: right-clicking a maid with any item in the
 * shovels tag turns the state on or off. Turning it on cancels other handlers' reactions and saves
 * the sitting pose, the three horizontal rotations and any fire resistance effect into per-UUID
 * maps. It then damages the maid, plays a sound and shows a random message as a pink bubble and as
 * chat. While the UUID is in FLATTENED_MAIDS, onMaidTick reapplies the animation, strips fire
 * resistance, stops navigation, reapplies the saved rotations and zeroes horizontal velocity on
 * every tick. restoreMaid reverses this and removes the saved entries. Other handlers read the
 * state through isFlattenActive.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.MaidNavigationManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * flatten（拍平）反应的事件处理器。
 *
 * <p>手持铲子右键女仆即切换拍平状态。进入拍平时女仆发出 maid_hit 音效、受 2 点伤害，
 * 随机显示「……」「我错了....」「饶了我吧...」之一，作为粉色气泡并广播到聊天栏。
 *
 * <p>拍平状态下：
 * <ul>
 *   <li>{@link #onMaidTick} 每 tick 强制播放 flatten 动画，停止导航，锁定水平朝向并清除水平移动。</li>
 *   <li>移除火焰抵抗，退出时恢复。</li>
 *   <li>进入前解除其他正在进行的交互反应，记录坐姿并在退出时恢复。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class FlattenHandler {

    /** flatten 动画的 ID，对应 EntityMaid.animationId。 */
    public static final int FLATTEN_ANIM_ID = 139;

    /** 拍平单次伤害：1 颗心 = 2 半颗心。 */
    private static final float FLATTEN_DAMAGE = 2.0F;

    /**
     * Squared range passed to MaidChatMessage.broadcast; 400 is 20 squared, which is a 20-block
     * radius when compared with squared distances.
     */
    private static final double CHAT_RANGE_SQ = 400.0;
    /**
     * Equals 0xFF69B4 as a packed RGB value for Component.withColor.
     */
    private static final int PINK_COLOR = 16738740;

    /**
     * Shared, unseeded generator used only to pick an entry of FLATTEN_MESSAGES.
     */
    private static final Random RANDOM = new Random();

    /** 进入拍平时随机一条消息。 */
    private static final String[] FLATTEN_MESSAGES = {
            "......",
            "我错了....",
            "饶了我吧..."
    };

    /** 当前被拍平的女仆 UUID。 */
    private static final Set<UUID> FLATTENED_MAIDS = ConcurrentHashMap.newKeySet();

    /** 进入拍平前女仆是否处于坐姿（退出时按需恢复）。 */
    private static final Map<UUID, Boolean> SITTING_BEFORE_FLATTEN = new ConcurrentHashMap<>();

    /** 女仆被拍平前的火焰抵抗 effect（拍平期间移除，退出恢复）。 */
    private static final Map<UUID, MobEffectInstance> FIRE_RESISTANCE_REMOVED = new ConcurrentHashMap<>();

    /** 拍平期间锁定的水平身体朝向（yRot）。 */
    private static final Map<UUID, Float> LOCKED_Y_ROT = new ConcurrentHashMap<>();
    /** 拍平期间锁定的头部水平旋转（yHeadRot）。 */
    private static final Map<UUID, Float> LOCKED_Y_HEAD_ROT = new ConcurrentHashMap<>();
    /** 拍平期间锁定的身体水平旋转（yBodyRot）。 */
    private static final Map<UUID, Float> LOCKED_Y_BODY_ROT = new ConcurrentHashMap<>();

    private FlattenHandler() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        // All state lives in static maps that change only on the logical server, so client-side
        // calls return early and leave the event alone.
        if (maid.level().isClientSide()) return;
        if (!maid.isAlive()) return;
        //只有铲子能触发拍平
        if (!event.getItemStack().is(ItemTags.SHOVELS)) return;

        // 拽耳朵期间不触发拍平
        if (PullearHandler.isPullearActive(maid)) return;

        // Cancelling with SUCCESS reports the click as handled and keeps the shovel click from
        // also running the maid's normal interaction.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        UUID maidId = maid.getUUID();
        // Membership decides the toggle: a second shovel click on a flattened maid restores it.
        if (FLATTENED_MAIDS.contains(maidId)) {
            restoreMaid(maid);
        } else {
            flattenMaid(maid, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        UUID maidId = maid.getUUID();
        if (!FLATTENED_MAIDS.contains(maidId)) return;

        // A dead maid is restored so that its entries are removed from every map.
        if (!maid.isAlive()) {
            restoreMaid(maid);
            return;
        }

        // The cast holds because client-side ticks returned above.
        ServerLevel level = (ServerLevel) maid.level();

        // 每 10 秒清理一次已不存在的女仆的记录
        long gameTime = level.getGameTime();
        // 200 ticks is 10 seconds at 20 ticks per second. The cleanup runs only while some
        // flattened maid ticks on such a game time, and once per flattened maid that ticks then.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), FLATTENED_MAIDS);
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), SITTING_BEFORE_FLATTEN.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), FIRE_RESISTANCE_REMOVED.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), LOCKED_Y_ROT.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), LOCKED_Y_HEAD_ROT.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), LOCKED_Y_BODY_ROT.keySet());
        }

        // 强制 flatten 动画（被其他动画覆盖时立即拉回）
        if (maid.animationId != FLATTEN_ANIM_ID) {
            setMaidAnimation(maid, FLATTEN_ANIM_ID);
        }

        // 拍平期间移除火焰抵抗并保存，退出时恢复
        if (maid.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            // Only the first instance seen is saved. If fire resistance is reapplied during the
            // flatten, the new one is removed and the originally saved one is what restoreMaid
            // gives back.
            if (!FIRE_RESISTANCE_REMOVED.containsKey(maidId)) {
                MobEffectInstance fireResist = maid.getEffect(MobEffects.FIRE_RESISTANCE);
                if (fireResist != null) {
                    // The copy keeps the saved effect separate from the instance removed on the
                    // next line.
                    FIRE_RESISTANCE_REMOVED.put(maidId, new MobEffectInstance(fireResist));
                }
            }
            maid.removeEffect(MobEffects.FIRE_RESISTANCE);
        }

        // 每 tick 清空行走控制
        stopMaidNavigation(maid);

        // 锁定水平朝向（yRot / yHeadRot / yBodyRot），不锁 xRot
        Float lockedYRot = LOCKED_Y_ROT.get(maidId);
        Float lockedYHeadRot = LOCKED_Y_HEAD_ROT.get(maidId);
        Float lockedYBodyRot = LOCKED_Y_BODY_ROT.get(maidId);
        // All three must be present; if any entry is gone, for example after cleanup, the maid can
        // turn freely.
        if (lockedYRot != null && lockedYHeadRot != null && lockedYBodyRot != null) {
            maid.setYRot(lockedYRot);
            maid.yHeadRot = lockedYHeadRot;
            maid.yBodyRot = lockedYBodyRot;
            // 让 LookControl 看向正前方，避免头被拉向其他目标
            clearMaidLookTarget(maid, lockedYRot);
        }

        // 清除水平移动量，保留竖直速度
        Vec3 velocity = maid.getDeltaMovement();
        // Vertical velocity is kept, so gravity and falling still act on the flattened maid.
        if (velocity.x != 0 || velocity.z != 0 || velocity.y != 0) {
            maid.setDeltaMovement(0, velocity.y, 0);
        }
    }

    // ==================== 供其他 Handler 查询 ====================

    public static boolean isFlattenActive(EntityMaid maid) {
        // Lets other handlers skip or abort their reactions while the maid is flattened.
        return FLATTENED_MAIDS.contains(maid.getUUID());
    }

    // ==================== 内部方法 ====================

    private static void flattenMaid(EntityMaid maid, Player player) {
        UUID maidId = maid.getUUID();

        // Added before the cancel calls below, so any of them that call isFlattenActive already
        // see the maid as flattened.
        FLATTENED_MAIDS.add(maidId);

        // 移除火焰抵抗（如果有）并保存，解除拍扁时恢复
        if (maid.hasEffect(MobEffects.FIRE_RESISTANCE) && !FIRE_RESISTANCE_REMOVED.containsKey(maidId)) {
            MobEffectInstance fireResist = maid.getEffect(MobEffects.FIRE_RESISTANCE);
            if (fireResist != null) {
                FIRE_RESISTANCE_REMOVED.put(maidId, new MobEffectInstance(fireResist));
                maid.removeEffect(MobEffects.FIRE_RESISTANCE);
            }
        }

        // 拍扁期间不兼容其他交互反应——解除一切正在进行的互动状态
        HangMaidHandler.releaseHang(maid);
        HangTypeHandler.releaseHangType(maid);
        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);  //取消跳舞

        FoodGuardHandler.cancelGuard(maid);
        PullwbHandler.cancelPullwb(maid);
        LaowuPoseHandler.cancelPose(maid);
        PullearHandler.cancelPullear(maid);            //取消拽耳朵
        CompanionHandler.cancelCompanion(maid);
        ComfortOwnerHandler.cancelComfortOwner(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);  // 取消与主人一起睡觉
        MercyHandler.cancelMercy(maid);
        MaidBellHandler.cancelBegging(maid);
        MaidBellHandler.cancelLostBell(maid);
        MaidBellHandler.cancelPullback(maid);
        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        //记录并解除坐姿
        SITTING_BEFORE_FLATTEN.put(maidId, maid.isMaidInSittingPose());
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);

        //唤醒休眠
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }

        // 记录当前朝向，拍平期间由 onMaidTick 锁定
        LOCKED_Y_ROT.put(maidId, maid.getYRot());
        LOCKED_Y_HEAD_ROT.put(maidId, maid.yHeadRot);
        LOCKED_Y_BODY_ROT.put(maidId, maid.yBodyRot);

        stopMaidNavigation(maid);

        maid.playSound(ModSounds.MAID_HIT.get(), 1.0f, 1.0f);

        // 2.0F is one heart of damage, credited to the interacting player.
        maid.hurt(player.damageSources().playerAttack(player), FLATTEN_DAMAGE);
        // Runs after hurt, which clears any velocity that the damage set, such as knockback.
        maid.setDeltaMovement(Vec3.ZERO);

        setMaidAnimation(maid, FLATTEN_ANIM_ID);

        // 粉色气泡 + 聊天栏广播
        String rawText = FLATTEN_MESSAGES[RANDOM.nextInt(FLATTEN_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    private static void restoreMaid(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        FLATTENED_MAIDS.remove(maidId);

        //解除旋转锁定
        LOCKED_Y_ROT.remove(maidId);
        LOCKED_Y_HEAD_ROT.remove(maidId);
        LOCKED_Y_BODY_ROT.remove(maidId);

        stopMaidNavigation(maid);

        // Resets only while the flatten animation is still set, so an animation that another
        // handler set since then is not overwritten. The reset timestamps the change and syncs id
        // 0 to nearby clients, as setMaidAnimation does.
        if (maid.animationId == FLATTEN_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }

        // remove returns null when nothing was recorded, for example after cleanup, and
        // Boolean.TRUE.equals treats that as not sitting.
        Boolean wasSitting = SITTING_BEFORE_FLATTEN.remove(maidId);
        if (Boolean.TRUE.equals(wasSitting) && maid.isAlive() && !maid.isMaidInSittingPose()) {
            maid.setInSittingPose(true);
        }

        // 恢复火焰抵抗
        MobEffectInstance savedFireResist = FIRE_RESISTANCE_REMOVED.remove(maidId);
        // The isAlive check matters because onMaidTick also calls restoreMaid for dead maids.
        if (savedFireResist != null && maid.isAlive()) {
            maid.addEffect(savedFireResist);
        }
    }

    /**
     * 停止女仆当前导航，以及 MaidNavigationManager 中的 basic / water 导航。
     */
    private static void stopMaidNavigation(EntityMaid maid) {
        maid.getNavigation().stop();
        MaidNavigationManager navMgr = maid.getNavigationManager();
        if (navMgr != null) {
            navMgr.getBasicNavigation().stop();
            navMgr.getWaterNavigation().stop();
        }
    }

    /**
     * 让 LookControl 看向锁定朝向正前方 3 格处，防止头被转向其他目标。
     */
    private static void clearMaidLookTarget(EntityMaid maid, float lockedYRot) {
        // Facing vector for Minecraft yaw: yRot 0 gives (0, 1), which is +Z, and yRot 90 gives
        // (-1, 0), which is -X.
        double rad = Math.toRadians(lockedYRot);
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        double dist = 3.0;
        // A target at eye height and 3 blocks ahead along the locked yaw keeps the head facing
        // straight and level.
        maid.getLookControl().setLookAt(
                maid.getX() + forwardX * dist,
                maid.getEyeY(),
                maid.getZ() + forwardZ * dist);
    }

    /**
     * Updates the server-side field and timestamp, then sends the id to nearby clients so that
     * they play the same animation.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(PINK_COLOR);
        // type2 is the bubble variant that the maid chat bubble API offers for text data; the
        // bubble is attached to the maid through MaidChatBubbles.
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        // The message is sent as a literal component, so players see the same raw text that the
        // bubble shows.
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }
}
