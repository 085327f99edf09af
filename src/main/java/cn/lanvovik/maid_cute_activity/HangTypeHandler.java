/*
 * Hangs a maid under a Butchercraft meat hook on the server when a player right-clicks the hook
 * with a lead while holding that maid on a leash nearby. Per-maid state lives in STATES, keyed by
 * UUID, and is mirrored into the maid's persistent NBT so it can be rebuilt after a reload. The
 * tick handler reads this state every tick: it pins the maid under the hook, keeps the hanging
 * animation, and plays timed speech and sounds. It releases the maid when the hook block
 * disappears or the maid becomes a passenger. Separate event handlers zero in-wall damage, make
 * the maid beg when a player hits her, cancel knockback, and send the animation to players who
 * start tracking her. Releasing restores the work task saved when the hang began.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 吊挂模式
 * 触发条件：手持拴绳右键 Butchercraft 的肉钩方块，且附近有被该玩家拴住的女仆
 * <p>
 * 效果:
 * - 女仆被固定在肉钩下方，并播放吊挂动画
 * - 女仆定时随机说出一句哀求，并定时播放受伤音效
 * - 被玩家攻击时说出求饶的话并播放受伤音效
 * - 肉钩不存在或女仆成为乘客时解除吊挂，并恢复原工作模式
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class HangTypeHandler {

    // 吊挂动画 ID
    public static final int HANG_TYPE_ANIM_ID = 155;

    /**
     * Distance from the top of the hook block down to the maid's head. pinToHook works through an
     * example with these numbers.
     */
    private static final double HEAD_ANCHOR_FROM_TOP = 0.25;
    /**
     * Inflates the hook's one-block box by this much on every side, giving a 21×21×21 search
     * volume.
     */
    private static final double LEASHED_MAID_SEARCH_RANGE = 10.0;
    /**
     * Key under which the hook position and saved task are stored in the maid's persistent data.
     */
    private static final String PERSIST_KEY = "maid_cute_activity:hangtype";

    /**
     * Squared radius, covering 20 blocks, passed through to the chat broadcast.
     */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;
    private static final int RED_COLOR = 0xFF0000;

    private static final Random RANDOM = new Random();

    // ---- 肉钩方块识别 ----
    private static final String MEAT_HOOK_BLOCK_CLASS =
            "com.lance5057.butchercraft.workstations.hook.MeatHookBlock";
    /**
     * Blockstate property whose value is 0 on the hook's main part and non-zero on its attached
     * parts.
     */
    private static final String MEAT_HOOK_DUMMY_PROPERTY = "dummy";

    // ---- 定时哀求消息 ----
    private static final String[] HANG_TYPE_MESSAGES = {
            "主人...我...我好害怕，放过我好吗",
            "主人...为...为什么要这样对我，我...我好害怕",
            "主人，这样把我吊在这里，身体...好痛苦ww",
            "主人，把我吊在这里是要对我做什么，我...我好怕...",
    };

    // ---- 被玩家攻击时的求饶消息 ----
    private static final String[] HANG_TYPE_BEG_MESSAGES = {
            "对不起，对不起，饶了我吧",
            "我会好好听话的，饶了我吧",
            "别伤害我，我会好好听话的，好么",
            "别伤害我...求求你了...我什么都愿意做...",
    };

    // ---- 女仆 UUID -> 吊挂状态 ----
    private static final Map<UUID, HangTypeState> STATES = new ConcurrentHashMap<>();

    // ---- 定时播放的受伤音效(按需初始化) ----
    private static SoundEvent[] hurtSounds;

    private HangTypeHandler() {}

    // ================================================================
    // 状态查询
    // ================================================================

    public static boolean isHangTypeActive(EntityMaid maid) {
        // States are only created on the server, so client-side checks always report false.
        if (maid == null || maid.level() == null || maid.level().isClientSide()) return false;
        return STATES.containsKey(maid.getUUID());
    }

    // ================================================================
    // 右键肉钩触发
    // ================================================================

    @SubscribeEvent
    public static void onRightClickHook(PlayerInteractEvent.RightClickBlock event) {
        // Handles only the main-hand event, so a single click does not run this twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getLevel().isClientSide()) return;
        if (!ModConfig.CONFIG.hangTypeEnabled.get()) return;
        if (!event.getItemStack().is(Items.LEAD)) return;

        // 点击的是肉钩的附属部分(dummy 不为 0)时向上查找主体
        BlockPos clicked = event.getPos();
        Level level = event.getLevel();
        BlockState bs = level.getBlockState(clicked);
        if (!isMeatHookBlock(bs)) return;

        BlockPos hookPos = clicked;
        // Walks upward until the main part is reached. Example: clicking a part with dummy=1 moves
        // one block up. If that block is not a hook, the click is ignored.
        while (getHookDummyValue(bs) != 0) {
            hookPos = hookPos.above();
            bs = level.getBlockState(hookPos);
            if (!isMeatHookBlock(bs)) return;
        }

        EntityMaid maid = findLeashedMaid(level, hookPos, event.getEntity());
        if (maid == null) return;

        // An already hung maid is left alone, and the event is not cancelled.
        if (isHangTypeActive(maid)) return;

        // Cancelling stops the lead's normal use on the block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        hangTypeMaid(maid, event.getEntity(), hookPos);
    }

    // ================================================================
    // 每 tick 维持吊挂
    // ================================================================

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        UUID maidId = maid.getUUID();
        HangTypeState state = STATES.get(maidId);
        if (state == null) {
            // 尝试从持久化数据恢复吊挂状态(如重新加载后)
            state = tryRestoreHangType(maid);
            // A maid with neither live nor persisted state is not hung.
            if (state == null) return;
        }

        if (!maid.isAlive()) {
            // Both the live and the persisted state are dropped, so a dead maid is never restored
            // as hung.
            STATES.remove(maidId);
            clearPersistentHangType(maid);
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // 每 200 tick 清理一次已不存在的女仆的状态
        if ((gameTime % 200L) == 0L) {
            // Runs only from a hung maid's tick. With several hung maids it can run once for each
            // of them on the same tick.
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // 肉钩已不存在时解除吊挂
        if (!isMeatHookBlock(level.getBlockState(state.hookPos))) {
            // The hook check comes first, so a missing hook releases the maid even if she is also
            // riding.
            releaseHangType(maid);
            return;
        }
        // 女仆成为乘客时解除吊挂
        if (maid.isPassenger()) {
            releaseHangType(maid);
            return;
        }

        // 睡眠中则唤醒, 吊挂优先
        if (maid.isSleeping()) maid.stopSleeping();

        // 每 tick 将女仆固定在肉钩下方
        pinToHook(maid, state);

        // 保持吊挂动画
        if (maid.animationId != HANG_TYPE_ANIM_ID) {
            // Checking the ID first avoids sending a packet on every tick.
            setMaidAnimation(maid, HANG_TYPE_ANIM_ID);
        }

        // 定时说话
        long speakIntervalTicks = ModConfig.CONFIG.hangTypeSpeakIntervalSeconds.get().longValue() * 20L;
        if (gameTime - state.lastSpeakTick >= speakIntervalTicks) {
            state.lastSpeakTick = gameTime;
            String rawText = HANG_TYPE_MESSAGES[RANDOM.nextInt(HANG_TYPE_MESSAGES.length)];
            showRedChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
        }

        // 定时播放受伤音效
        long soundIntervalTicks = ModConfig.CONFIG.hangTypeSoundIntervalSeconds.get().longValue() * 20L;
        if (gameTime - state.lastSoundTick >= soundIntervalTicks) {
            state.lastSoundTick = gameTime;
            SoundEvent[] sounds = getHurtSounds();
            // Periodic sounds use only the seven sounds returned by getHurtSounds.
            maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0F, 1.0F);
        }
    }

    // ================================================================
    // 受伤处理
    // ================================================================

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        HangTypeState state = STATES.get(maid.getUUID());
        if (state == null) return;

        // 卡在方块内的窒息伤害置零
        if (event.getSource().is(DamageTypes.IN_WALL)) {
            // Pinning places the head inside the hook block. With the default offset, the head top
            // sits 0.25 below the block's top, so suffocation damage is cancelled.
            event.setNewDamage(0);
            return;
        }

        // 被玩家攻击时求饶
        Entity attacker = event.getSource().getEntity();
        // Player hits still deal their damage. Only the speech and sound are added.
        if (attacker instanceof Player) {
            String rawText = HANG_TYPE_BEG_MESSAGES[RANDOM.nextInt(HANG_TYPE_BEG_MESSAGES.length)];
            showRedChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));

            // Begging chooses from all thirteen hurt sounds, not the seven periodic ones.
            SoundEvent[] all = getAllHurtSounds();
            maid.playSound(all[RANDOM.nextInt(all.length)], 1.0F, 1.0F);
        }

    }

    // ================================================================
    // 吊挂期间取消击退
    // ================================================================

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (isHangTypeActive(maid)) {
            event.setCanceled(true);
        }
    }

    // ================================================================
    // 玩家开始追踪女仆时同步吊挂动画
    // ================================================================

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (STATES.containsKey(maid.getUUID())) {
            // Animation packets from setMaidAnimation only reach players nearby at that moment, so
            // a player who starts tracking later receives the ID here.
            NetworkHandler.sendToClientPlayer(
                    new MaidAnimationPackage(maid.getId(), HANG_TYPE_ANIM_ID), player);
        }
    }

    // ================================================================
    // 开始与解除吊挂
    // ================================================================

    /**
     * 解除吊挂: 移除状态, 清除持久化数据, 恢复工作模式, 重置吊挂动画.
     */
    public static void releaseHangType(EntityMaid maid) {
        HangTypeState state = STATES.remove(maid.getUUID());
        // Removing the state first makes repeated calls harmless. Only the first one does
        // anything.
        if (state == null) return;

        clearPersistentHangType(maid);
        restoreWorkMode(maid, state);
        // Resets only the hanging animation, leaving any other animation set meanwhile untouched.
        if (maid.animationId == HANG_TYPE_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        // Clears motion and fall distance, so she does not take fall damage from leaving the
        // pinned position.
        maid.setDeltaMovement(Vec3.ZERO);
        maid.fallDistance = 0;
        maid.getNavigation().stop();
    }

    /**
     * 开始吊挂: 取消其他互动, 解开拴绳, 降低好感,
     * 记录并持久化吊挂状态, 切换为空闲工作, 固定位置并设置吊挂动画.
     */
    private static void hangTypeMaid(EntityMaid maid, Player player, BlockPos hookPos) {
        // Every other interaction is cancelled first, so none of them keeps driving the maid while
        // she is pinned.
        UUID maidId = maid.getUUID();
        long gameTime = maid.level().getGameTime();

        // 取消女仆正在进行的其他互动
        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);
        PullwbHandler.cancelPullwb(maid);
        LaowuPoseHandler.cancelPose(maid);
        PullearHandler.cancelPullear(maid);
        LonelinessHandler.cancelChokeEvent(maid);
        CompanionHandler.cancelCompanion(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        HangMaidHandler.releaseHang(maid);

        // 离开坐下状态, 唤醒, 解开拴绳
        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }
        if (maid.isSleeping()) maid.stopSleeping();
        if (maid.isLeashed()) maid.dropLeash(true, true);

        // 降低好感度
        MaidStatsHandler.addHeart(maid, -10);

        // 记录吊挂状态并持久化, 以便重新加载后恢复
        HangTypeState state = STATES.computeIfAbsent(maidId, k -> new HangTypeState());
        state.hookPos = hookPos;
        state.playerUuid = player.getUUID();
        state.lastSpeakTick = gameTime;
        state.lastSoundTick = gameTime;
        // The hook position and the saved work task are persisted, so both survive a reload.
        // 保存当前工作并切换为空闲
        saveWorkModeAndSwitchToIdle(maid, state);
        savePersistentHangType(maid, state);

        // 吊挂: 固定位置
        pinToHook(maid, state);
        maid.getNavigation().stop();

        // 设置吊挂动画
        setMaidAnimation(maid, HANG_TYPE_ANIM_ID);
    }

    // ================================================================
    // 肉钩方块检测
    // ================================================================

    private static boolean isMeatHookBlock(BlockState bs) {
        Block block = bs.getBlock();
        // Matches the class itself or its direct superclass by name, so subclasses two or more
        // levels down are not recognised.
        return MEAT_HOOK_BLOCK_CLASS.equals(block.getClass().getName())
                || MEAT_HOOK_BLOCK_CLASS.equals(
                block.getClass().getSuperclass() != null ? block.getClass().getSuperclass().getName() : null);
    }

    private static int getHookDummyValue(BlockState bs) {
        // Finds the property by name. A missing property or a non-numeric value counts as 0,
        // meaning the main part.
        for (Map.Entry<Property<?>, Comparable<?>> e : bs.getValues().entrySet()) {
            if (MEAT_HOOK_DUMMY_PROPERTY.equals(e.getKey().getName())) {
                return e.getValue() instanceof Number n ? n.intValue() : 0;
            }
        }
        return 0;
    }

    // ================================================================
    // 查找被该玩家拴住、离肉钩最近的女仆
    // ================================================================

    private static EntityMaid findLeashedMaid(Level level, BlockPos hookPos, Player player) {
        AABB area = new AABB(hookPos).inflate(LEASHED_MAID_SEARCH_RANGE);
        List<EntityMaid> maids = level.getEntitiesOfClass(EntityMaid.class, area,
                candidate -> candidate.isAlive()
                        && candidate.isLeashed()
                        && candidate.getLeashHolder() == player);

        EntityMaid nearest = null;
        double best = Double.MAX_VALUE;
        for (EntityMaid m : maids) {
            // Measures distance to the hook block's centre. On a tie, the maid found first is
            // kept.
            double d = m.distanceToSqr(hookPos.getX() + 0.5, hookPos.getY() + 0.5, hookPos.getZ() + 0.5);
            if (d < best) {
                best = d;
                nearest = m;
            }
        }
        return nearest;
    }

    // ================================================================
    // 固定在肉钩下方
    // ================================================================

    private static void pinToHook(EntityMaid maid, HangTypeState state) {
        // Example: hook at Y=64 with offset 0 gives anchorY=64.75. A maid 1.6 tall is then placed
        // with her feet at 63.15, centred on the block in X and Z.
        double anchorY = state.hookPos.getY() + 1.0
                - HEAD_ANCHOR_FROM_TOP
                + ModConfig.CONFIG.hangTypeYOffset.get();
        double feetY = anchorY - maid.getBbHeight();
        maid.setPos(state.hookPos.getX() + 0.5, feetY, state.hookPos.getZ() + 0.5);
        maid.setDeltaMovement(Vec3.ZERO);
        // Marks the motion change so the new position and zero velocity are sent to clients.
        maid.hasImpulse = true;
        maid.fallDistance = 0;
        maid.getNavigation().stop();
    }

    // ================================================================
    // 受伤音效
    // ================================================================

    private static SoundEvent[] getHurtSounds() {
        // Built on first use and reused after that.
        if (hurtSounds == null) {
            hurtSounds = new SoundEvent[]{
                    ModSounds.MAID_HURT1.get(), ModSounds.MAID_HURT2.get(), ModSounds.MAID_HURT3.get(),
                    ModSounds.MAID_HURT4.get(), ModSounds.MAID_HURT5.get(), ModSounds.MAID_HURT6.get(),
                    ModSounds.MAID_HURT7.get(),
            };
        }
        return hurtSounds;
    }

    private static SoundEvent[] getAllHurtSounds() {
        // Builds a new thirteen-element array on every call.
        return new SoundEvent[]{
                ModSounds.MAID_HURT1.get(), ModSounds.MAID_HURT2.get(), ModSounds.MAID_HURT3.get(),
                ModSounds.MAID_HURT4.get(), ModSounds.MAID_HURT5.get(), ModSounds.MAID_HURT6.get(),
                ModSounds.MAID_HURT7.get(), ModSounds.MAID_HURT8.get(), ModSounds.MAID_HURT9.get(),
                ModSounds.MAID_HURT10.get(), ModSounds.MAID_HURT11.get(), ModSounds.MAID_HURT12.get(),
                ModSounds.MAID_HURT13.get(),
        };
    }

    // ================================================================
    // 动画与消息
    // ================================================================

    /**
     * 设置动画 ID 并同步给附近的客户端.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // Resets the animation start time, so clients play the animation from its beginning.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(RED_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // ================================================================
    // 工作模式管理
    // ================================================================

    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, HangTypeState state) {
        // An existing saved task is kept. On restore this keeps the task read from NBT rather than
        // the current one. An idle or null task saves nothing and leaves the task unchanged.
        if (state.savedWorkTask != null) return;
        IMaidTask currentTask = maid.getTask();
        if (currentTask != null && !(currentTask instanceof TaskIdle)) {
            state.savedWorkTask = currentTask;
            maid.setTask(TaskManager.getIdleTask());
        }
    }

    // ================================================================
    // 持久化吊挂: 保存/清除/恢复
    // ================================================================

    private static void savePersistentHangType(EntityMaid maid, HangTypeState state) {
        // Nothing is written without a hook position.
        if (state.hookPos == null) return;
        CompoundTag saved = new CompoundTag();
        saved.putInt("hookX", state.hookPos.getX());
        saved.putInt("hookY", state.hookPos.getY());
        saved.putInt("hookZ", state.hookPos.getZ());
        if (state.savedWorkTask != null) {
            // The task is stored by its UID string and looked up again through TaskManager on
            // restore.
            saved.putString("savedTask", state.savedWorkTask.getUid().toString());
        }
        maid.getPersistentData().put(PERSIST_KEY, saved);
    }

    private static void clearPersistentHangType(EntityMaid maid) {
        maid.getPersistentData().remove(PERSIST_KEY);
    }

    private static HangTypeState tryRestoreHangType(EntityMaid maid) {
        if (!(maid.level() instanceof ServerLevel level)) return null;
        CompoundTag persistent = maid.getPersistentData();
        if (!persistent.contains(PERSIST_KEY, 10)) return null; // 10 = TAG_COMPOUND

        CompoundTag saved = persistent.getCompound(PERSIST_KEY);
        BlockPos hookPos = new BlockPos(saved.getInt("hookX"), saved.getInt("hookY"), saved.getInt("hookZ"));

        // 确认肉钩仍然存在
        if (!isMeatHookBlock(level.getBlockState(hookPos))) {
            // A stale entry is deleted, so the maid stays free and the lookup is not repeated.
            persistent.remove(PERSIST_KEY);
            return null;
        }

        // 恢复状态
        long gameTime = level.getGameTime();
        HangTypeState state = new HangTypeState();
        state.hookPos = hookPos;
        // Setting both timers to now delays the first speech and sound by one full interval after
        // a reload.
        state.lastSpeakTick = gameTime;
        state.lastSoundTick = gameTime;
        if (saved.contains("savedTask", Tag.TAG_STRING)) {
            // A malformed UID or an unregistered task leaves savedWorkTask null, so no task is
            // restored on release.
            ResourceLocation taskUid = ResourceLocation.tryParse(saved.getString("savedTask"));
            if (taskUid != null) {
                TaskManager.findTask(taskUid).ifPresent(task -> state.savedWorkTask = task);
            }
        }

        // 保存当前工作并切换为空闲
        saveWorkModeAndSwitchToIdle(maid, state);
        // Rewrites the NBT in case the call above has just saved a task.
        savePersistentHangType(maid, state);
        STATES.put(maid.getUUID(), state);
        return state;
    }

    private static void restoreWorkMode(EntityMaid maid, HangTypeState state) {
        // The saved task is cleared after being applied, so it is restored at most once.
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    // ================================================================
    // 吊挂状态数据
    // ================================================================

    private static class HangTypeState {
        /**
         * Always the main part of the hook, found by walking up the blocks until dummy is 0.
         */
        BlockPos hookPos;
        UUID playerUuid;
        IMaidTask savedWorkTask;
        /**
         * The -1 defaults are always overwritten with the current game time when a maid is hung or
         * restored.
         */
        long lastSpeakTick = -1;
        long lastSoundTick = -1;
    }
}
