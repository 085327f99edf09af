/*
 * Hangs a leashed maid under a meat hook when her leash holder right-clicks the hook bare-handed,
 * then drives her behaviour while she hangs. onRightClickHook finds the hook's top segment and the
 * nearest maid leashed to that player. hangMaid cancels her other activities, records a HangState
 * in STATES keyed by her UUID, mirrors it into her persistent NBT and pins her under the hook.
 * Each MaidTickEvent re-pins her, keeps the hang or struggle animation synced and runs timed
 * speech, sounds and poison, while player hits start a timed struggle. A missing state is rebuilt
 * from the NBT on her next tick.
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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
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
 * 女仆挂肉钩功能。
 *
 * <p>
 * 玩家牵着女仆时空手右键肉钩后，女仆会被"吊起来"：
 * </p>
 * <ul>
 * <li>女仆头向上挂在肉钩上方，身体下垂</li>
 * <li>持续使用 animationId 152 播放挂起动画</li>
 * <li>按配置间隔随机说一条话（聊天气泡 + 公共消息）</li>
 * <li>按配置间隔播放随机受击音效</li>
 * <li>按配置间隔获得中毒效果</li>
 * <li>被玩家攻击时：动画变 153（挣扎），播放抱怨台词和受击音效，
 * 持续时间可配置</li>
 * <li>肉钩被拆除或女仆成为乘客时：放下女仆</li>
 * <li>女仆死亡时自动解除</li>
 * </ul>
 *
 * <p>
 * 肉钩方块通过类名检测，不依赖 ButcherCraft 的类引用。
 * </p>
 *
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class HangMaidHandler {

        /**
         * Static event handlers only; never instantiated.
         */
        private HangMaidHandler() {
        }

        /** 挂起动画 ID（持续展示） */
        public static final int HANG_BY_HOOK_ANIM_ID = 152;

        /** 挣扎动画 ID（被玩家击打后短暂播放） */
        public static final int STRUGGLE_ANIM_ID = 153;

        /** 女仆头距离钩子顶部向下偏移（从顶部往下的距离） */
        private static final double HEAD_ANCHOR_FROM_TOP = 0.25;

        /** 挂上时查找牵引女仆的搜索范围（方块） */
        private static final double LEASHED_MAID_SEARCH_RANGE = 10.0;

        // ====================================================================
        // 状态管理
        // ====================================================================

        /** UUID → HangState，记录所有正在悬挂的女仆 */
        private static final Map<UUID, HangState> STATES = new ConcurrentHashMap<>();
        /**
         * Key of the compound stored in the maid's persistent data. Its presence is what lets
         * tryRestoreHang rebuild a hang after the in-memory STATES entry is gone, for example
         * after a restart.
         */
        private static final String PERSIST_KEY = "maid_cute_activity:hang";

        /** 挂起数据 */
        private static class HangState {
                /** 挂起所用钩子的顶端段坐标 */
                BlockPos hookPos;
                /** 使用钩子的玩家 UUID */
                UUID playerUuid;
                /** 保存的女仆工作模式，挂起期间强制切换为空闲，放下后恢复 */
                IMaidTask savedWorkTask;
                /** 上次说话的游戏 tick */
                long lastSpeakTick = -1;
                /** 上次受击音效的游戏 tick */
                long lastSoundTick = -1;
                /** 下次中毒的游戏 tick */
                long poisonNextTick = -1;
                /** struggle 动画结束的游戏 tick；-1 表示不在挣扎 */
                long struggleEndTick = -1;
        }

        // ====================================================================
        // 公共 API
        // ====================================================================

        /** 判断女仆当前是否处于挂起状态。 */
        public static boolean isHangActive(EntityMaid maid) {
                // Client-side maids always report false, because STATES is only filled by the
                // server-side paths in this class.
                if (maid == null || maid.level() == null || maid.level().isClientSide())
                        return false;
                return STATES.containsKey(maid.getUUID());
        }

        // ====================================================================
        // 事件：右键肉钩方块 → 挂上
        // ====================================================================

        @SubscribeEvent
        public static void onRightClickHook(PlayerInteractEvent.RightClickBlock event) {
                // Keeping only the main hand stops an off-hand pass of the same click from being
                // handled a second time.
                if (event.getHand() != InteractionHand.MAIN_HAND)
                        return;
                if (event.getLevel().isClientSide())
                        return;
                // The toggle is read on each click, so turning it off stops new hangs but does not
                // release maids that are already hung.
                if (!ModConfig.CONFIG.hangMaidEnabled.get())
                        return;

                // 必须空手右键
                if (!event.getItemStack().isEmpty())
                        return;

                BlockPos clicked = event.getPos();
                Level level = event.getLevel();
                BlockState bs = level.getBlockState(clicked);

                // 检测是否为肉钩方块（按类名检测，不触发 ButcherCraft 类加载）
                if (!isMeatHookBlock(bs))
                        return;

                // 向上遍历整个分块钩子链，找到 dummy=0（顶端段）
                BlockPos hookPos = clicked;
                // Walking upward until the dummy value reads 0 lands on the top segment, so
                // clicking any segment yields the same hookPos. A block without the property reads
                // as 0 and is taken as the top.
                while (getHookDummyValue(bs) != 0) {
                        hookPos = hookPos.above();
                        bs = level.getBlockState(hookPos);
                        // A non-hook block met before a 0 dummy aborts the whole click, so the
                        // event stays uncancelled and normal block interaction goes ahead.
                        if (!isMeatHookBlock(bs))
                                return; // 钩子链结构异常
                }

                // 在钩子附近查找被玩家牵引的女仆
                EntityMaid maid = findLeashedMaid(level, hookPos, event.getEntity());
                if (maid == null)
                        return; // 无可挂的牵引女仆

                // A maid who is already hung, for instance one re-leashed after hanging, is left
                // as she is, and the click falls through to normal handling.
                if (isHangActive(maid))
                        return; // 已在悬挂中

                // Cancelling with SUCCESS consumes the click, so the hook block's own right-click
                // behaviour does not also run.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);

                hangMaid(maid, event.getEntity(), hookPos);
        }

        // ====================================================================
        // 事件：每 tick 处理挂起女仆的行为（只监听 MaidTickEvent）
        // ====================================================================

        @SubscribeEvent
        public static void onMaidTick(MaidTickEvent event) {
                EntityMaid maid = event.getMaid();
                // Client ticks are ignored, because all hang state lives on the server side.
                if (maid.level().isClientSide())
                        return;

                UUID maidId = maid.getUUID();
                HangState state = STATES.get(maidId);
                // STATES lives only in memory, so after a restart, or after the entry was dropped,
                // the first tick finds nothing here and falls back to the persisted NBT.
                if (state == null) {
                        // 运行时无状态 → 尝试从持久化数据恢复
                        state = tryRestoreHang(maid);
                        if (state == null)
                                return;
                }

                // 女仆已死亡 → 清理
                if (!maid.isAlive()) {
                        // Only the map entry and the NBT key are cleared here; releaseHang is not
                        // called, so her task and animation are not restored.
                        STATES.remove(maidId);
                        clearPersistentHang(maid);
                        return;
                }

                ServerLevel level = (ServerLevel) maid.level();
                long gameTime = level.getGameTime();

                // Runs every 200 game ticks, which is 10 seconds at 20 ticks per second. Because
                // each hung maid's tick reaches this check, the cleanup can run once per hung maid
                // on those ticks.
                if (gameTime % 200 == 0) {
                        // STATES itself is passed in, so this call can remove entries from the map
                        // this handler reads.
                        MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
                }

                // 钩子方块被拆除 → 自动放下
                if (!isMeatHookBlock(level.getBlockState(state.hookPos))) {
                        // releaseHang also removes the NBT, so the hang is not restored on the
                        // next tick.
                        releaseHang(maid);
                        return;
                }
                if (maid.isPassenger()) {
                        releaseHang(maid);
                        return;
                }

                // 唤醒女仆
                if (maid.isSleeping()) {
                        // Checked on every tick and not only when hanging, so a sleep that starts
                        // later is also ended.
                        maid.stopSleeping();
                }

                // --- 每 tick 执行的逻辑 ---
                pinToHook(maid, state);

                // struggle 动画到期 → 结束挣扎，恢复挂起
                if (state.struggleEndTick > 0 && gameTime >= state.struggleEndTick) {
                        // Reset to -1 so the struggling test below reads false. Because the tests
                        // use > 0, any non-positive value counts as not struggling.
                        state.struggleEndTick = -1;
                }

                boolean struggling = state.struggleEndTick > 0;
                // Example: a hit at tick 1000 with a 3-second duration sets struggleEndTick to
                // 1060. Ticks 1000 to 1059 choose 153, and tick 1060 resets the field and chooses
                // 152.
                int targetAnim = struggling ? STRUGGLE_ANIM_ID : HANG_BY_HOOK_ANIM_ID;

                // 当前动画与目标不一致时重新设置并同步
                if (maid.animationId != targetAnim) {
                        // The animation is only sent when it changes, so clients get one packet
                        // per switch and not one per tick. An animation set elsewhere is
                        // overwritten on the next tick.
                        setMaidAnimation(maid, targetAnim);
                }

                // --- 随机说话（按配置间隔） ---
                long speakIntervalTicks = (long) ModConfig.CONFIG.hangSpeakIntervalSeconds.get() * 20;
                // lastSpeakTick starts at the hang tick, so the first line comes one full interval
                // after hanging. Example: a 30-second interval is 600 ticks, so a maid hung at
                // tick 5000 first speaks at 5600. The cast to long happens before the multiply.
                if (gameTime - state.lastSpeakTick >= speakIntervalTicks) {
                        state.lastSpeakTick = gameTime;
                        // Picks one of the four hang lines at random, and the same text goes both
                        // to the bubble and to chat.
                        String rawText = HANG_MESSAGES[RANDOM.nextInt(HANG_MESSAGES.length)];
                        showRedChatBubble(maid, rawText);
                        broadcastMessage(maid, Component.literal(rawText));
                }

                // --- 随机受击音效（按配置间隔） ---
                long soundIntervalTicks = (long) ModConfig.CONFIG.hangSoundIntervalSeconds.get() * 20;
                // Uses the same interval scheme as speech but with its own counter, so speech and
                // sound fall on different ticks when the two intervals differ.
                if (gameTime - state.lastSoundTick >= soundIntervalTicks) {
                        state.lastSoundTick = gameTime;
                        // Draws from the seven cached hurt sounds; the struggle reaction draws
                        // from a larger set of thirteen.
                        SoundEvent[] sounds = getHurtSounds();
                        maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0F, 1.0F);
                }

                // --- 定期中毒 ---
                if (gameTime >= state.poisonNextTick) {
                        // Poison is applied at amplifier 0 for the configured duration. When the
                        // interval is longer than the duration, there are gaps with no poison
                        // between doses.
                        int poisonDurationTicks = ModConfig.CONFIG.hangPoisonDurationSeconds.get() * 20;
                        maid.addEffect(new MobEffectInstance(MobEffects.POISON, poisonDurationTicks, 0));
                        // The next dose is scheduled from the current tick and not from the
                        // previous schedule, so ticks the maid misses push all later doses back.
                        state.poisonNextTick = gameTime + (long) ModConfig.CONFIG.hangPoisonIntervalSeconds.get()
                                        * 20;
                }
        }

        // ====================================================================
        // 事件：被挂起的女仆受伤 → 触发 struggle
        // ====================================================================

        @SubscribeEvent
        public static void onLivingDamage(LivingDamageEvent.Pre event) {
                if (!(event.getEntity() instanceof EntityMaid maid))
                        return;
                if (maid.level().isClientSide())
                        return;

                // Maids not in STATES are untouched. After a restart this stays true until her
                // first tick restores the state.
                HangState state = STATES.get(maid.getUUID());
                if (state == null)
                        return;

                // 窒息伤害全免（女仆被吊挂在肉钩上）
                if (event.getSource().is(DamageTypes.IN_WALL)) {
                        event.setNewDamage(0);
                        // Returns before the attacker check, so suffocation never triggers a
                        // struggle.
                        return;
                }

                // 玩家打女仆 → 触发 struggle 动画和反应
                Entity attacker = event.getSource().getEntity();
                // Damage from any other source, such as the poison this handler applies, hurts her
                // without starting a struggle or a complaint.
                if (!(attacker instanceof Player))
                        return;

                // A new hit while she is already struggling moves struggleEndTick forward from the
                // current tick, so the struggle is extended rather than stacked.
                long gameTime = maid.level().getGameTime();
                // 设置 struggle 持续时间（可配置）
                state.struggleEndTick = gameTime + (long) ModConfig.CONFIG.hangStruggleDurationSeconds.get() * 20;

                // 抱怨台词 + 聊天气泡 + 公共消息
                String rawText = STRUGGLE_MESSAGES[RANDOM.nextInt(STRUGGLE_MESSAGES.length)];
                showRedChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));

                // 受击音效
                SoundEvent[] all = getAllHurtSounds();
                // Builds and draws from all thirteen hurt sounds on each player hit.
                maid.playSound(all[RANDOM.nextInt(all.length)], 1.0F, 1.0F);
        }

        // ====================================================================
        // 事件：被挂起的女仆受击退力 → 取消击退
        // ====================================================================

        @SubscribeEvent
        public static void onKnockback(LivingKnockBackEvent event) {
                if (!(event.getEntity() instanceof EntityMaid maid))
                        return;
                // Cancelling every knockback keeps a hit from moving her before the next tick
                // re-pins her.
                if (isHangActive(maid)) {
                        event.setCanceled(true);
                }
        }

        // ====================================================================
        // 事件：新玩家看到挂起女仆时发送动画
        // ====================================================================

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
                if (!(event.getTarget() instanceof EntityMaid maid))
                        return;
                if (maid.level().isClientSide())
                        return;
                if (!(event.getEntity() instanceof ServerPlayer player))
                        return;

                // A maid whose hang exists only in NBT and has not yet been restored gets no
                // packet here.
                if (!STATES.containsKey(maid.getUUID()))
                        return;

                // Any animation other than the struggle one is sent as the hang animation, so a
                // player who starts tracking her always receives one of the two.
                int anim = (maid.animationId == STRUGGLE_ANIM_ID) ? STRUGGLE_ANIM_ID : HANG_BY_HOOK_ANIM_ID;
                // The earlier broadcast from setMaidAnimation may not have reached this player, so
                // the current animation is sent to them directly.
                NetworkHandler.sendToClientPlayer(new MaidAnimationPackage(maid.getId(), anim), player);
        }

        // ====================================================================
        // 核心方法
        // ====================================================================

        /**
         * 解除女仆的挂起状态，恢复工作模式并停止挂起动画。
         *
         * @param maid 被放下的女仆
         */
        public static void releaseHang(EntityMaid maid) {
                // Removing the entry first makes a second call do nothing, since it then finds no
                // state and returns.
                HangState state = STATES.remove(maid.getUUID());
                if (state == null)
                        return;
                // The NBT must be cleared too, or the next tick's tryRestoreHang would find the
                // hook still present and hang her again.
                clearPersistentHang(maid);

                // 恢复保存的女仆工作模式
                restoreWorkMode(maid, state);

                // 停止挂起/挣扎动画
                if (maid.animationId == HANG_BY_HOOK_ANIM_ID || maid.animationId == STRUGGLE_ANIM_ID) {
                        // Only the hang and struggle IDs are reset to 0, so an animation that
                        // another feature set in the meantime is left alone.
                        maid.animationId = 0;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                }

                // She starts falling from the hook with no leftover motion or fall distance.
                maid.setDeltaMovement(Vec3.ZERO);
                maid.fallDistance = 0;
                maid.getNavigation().stop();

                // 清除中毒效果
                maid.removeEffect(MobEffects.POISON);
        }

        /**
         * Cancels her other activities, stores and persists the state, switches her to the idle
         * task, then pins and animates her. The state must be filled in before savePersistentHang,
         * which returns early while hookPos is null.
         */
        private static void hangMaid(EntityMaid maid, Player player, BlockPos hookPos) {
                UUID maidId = maid.getUUID();
                long gameTime = maid.level().getGameTime();

                // 取消进行中的其他互动事件，避免覆盖挂起动画
                LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
                // 取消进行中的拉尾巴互动
                TailPullInteractionHandler.cancelInteraction(maid);
                // 取消进行中的双人舞
                MoreDanceHandler.cancelDance(maid);
                // 取消进行中的护食
                FoodGuardHandler.cancelGuard(maid);
                // 取消进行中的 pullwb
                PullwbHandler.cancelPullwb(maid);
                // 取消进行中的姿势
                LaowuPoseHandler.cancelPose(maid);
                // 取消进行中的撸耳朵
                PullearHandler.cancelPullear(maid);
                // 取消进行中的窒息事件
                LonelinessHandler.cancelChokeEvent(maid);
                // 取消进行中的陪玩
                CompanionHandler.cancelCompanion(maid);
                // 取消进行中的主动要吃的
                BegFoodHandler.cancelBegFood(maid);
                // 取消进行中的陪睡（必须在 stopSleeping 之前）
                SleepWithYouHandler.cancelSleepWithYou(maid);
                // 取消进行中的你自己决定
                MercyHandler.cancelMercy(maid);
                // 解除其他吊挂类型
                HangTypeHandler.releaseHangType(maid);
                // 坐姿中 → 解除
                if (MaidsitHandler.isInMaidsit(maidId)) {
                        MaidsitHandler.leaveMaidsit(maid);
                }

                // Ends any sleep that is still active after the cancellations above.
                if (maid.isSleeping()) {
                        maid.stopSleeping();
                }

                if (maid.isLeashed()) {
                        // The leash is removed so nothing pulls her away from the pinned position.
                        maid.dropLeash(true, true);
                }

                // Lowers her heart value by 10 once per hang. Clicks on a maid who is already hung
                // never reach this line because of the isHangActive check.
                MaidStatsHandler.addHeart(maid, -10);

                // 记录挂起状态
                HangState state = STATES.computeIfAbsent(maidId, k -> new HangState());
                // computeIfAbsent reuses any state already in STATES together with its
                // savedWorkTask, and saveWorkModeAndSwitchToIdle then keeps that older task
                // instead of the current one.
                state.hookPos = hookPos;
                state.playerUuid = player.getUUID();
                // Seeding the speech and sound timers with the hang tick delays the first line and
                // the first sound by one full interval. Poison likewise waits one poison interval.
                state.lastSpeakTick = gameTime;
                state.lastSoundTick = gameTime;
                state.poisonNextTick = gameTime + (long) ModConfig.CONFIG.hangPoisonIntervalSeconds.get() * 20;
                // -1 means not struggling, because the tick handler only treats values above 0 as
                // an active struggle.
                state.struggleEndTick = -1;
                // 保存当前女仆工作模式，切换为空闲模式（避免挂起期间执行原有任务逻辑）
                saveWorkModeAndSwitchToIdle(maid, state);
                // The hook position and the saved work task are persisted, so both survive a reload.
                savePersistentHang(maid, state);

                // 立即对齐到钩子，再锁定动画
                pinToHook(maid, state);
                maid.getNavigation().stop();
                // Sent now so clients see the hang pose at once, without waiting for the next
                // tick's mismatch check.
                setMaidAnimation(maid, HANG_BY_HOOK_ANIM_ID);
        }

        // ====================================================================
        // 工具方法
        // ====================================================================

        /** 按类名检测是否是 ButcherCraft 肉钩方块（无类加载）。 */
        private static boolean isMeatHookBlock(BlockState bs) {
                Block block = bs.getBlock();
                // Matches the exact class or a direct subclass only; a block two or more levels
                // below the hook class is not recognised.
                return MEAT_HOOK_BLOCK_CLASS.equals(block.getClass().getName()) ||
                                MEAT_HOOK_BLOCK_CLASS.equals(
                                                block.getClass().getSuperclass() != null
                                                                ? block.getClass().getSuperclass().getName()
                                                                : null);
        }

        /** 读取钩子方块的 dummy 属性值；没有该属性时返回 0。 */
        private static int getHookDummyValue(BlockState bs) {
                // Properties are matched by name rather than by a Property constant, so the lookup
                // works without referring to the hook block's classes.
                for (Map.Entry<Property<?>, Comparable<?>> e : bs.getValues().entrySet()) {
                        if (MEAT_HOOK_DUMMY_PROPERTY.equals(e.getKey().getName())) {
                                // A non-numeric value under that name also reads as 0, which the
                                // walk in onRightClickHook treats as the top segment.
                                return e.getValue() instanceof Number n ? n.intValue() : 0;
                        }
                }
                return 0;
        }

        private static final String MEAT_HOOK_BLOCK_CLASS = "com.lance5057.butchercraft.workstations.hook.MeatHookBlock";
        private static final String MEAT_HOOK_DUMMY_PROPERTY = "dummy";

        /** 查找钩子方块附近被指定玩家牵引的最近女仆。 */
        private static EntityMaid findLeashedMaid(Level level, BlockPos hookPos, Player player) {
                // AABB(hookPos) is the one-block cube. Inflating it by 10 on every side gives a
                // 21-block-wide box around the hook.
                AABB area = new AABB(hookPos).inflate(LEASHED_MAID_SEARCH_RANGE);
                // The leash holder is compared by identity with the clicking player, so only maids
                // leashed to that player are candidates.
                List<EntityMaid> maids = level.getEntitiesOfClass(EntityMaid.class, area,
                                m -> m.isAlive() && m.isLeashed() && m.getLeashHolder() == player);
                EntityMaid nearest = null;
                double best = Double.MAX_VALUE;
                for (EntityMaid m : maids) {
                        // Distance is measured to the centre of the hook block. On equal distances
                        // the earlier maid in the list is kept, because the comparison is strict.
                        double d = m.distanceToSqr(hookPos.getX() + 0.5, hookPos.getY() + 0.5, hookPos.getZ() + 0.5);
                        if (d < best) {
                                best = d;
                                nearest = m;
                        }
                }
                // Null when no candidate is in range, which makes the click fall through.
                return nearest;
            }

        /** 将女仆精确锁定在钩子正下方，使头顶在钩子顶部下方一个固定距离。 */
        private static void pinToHook(EntityMaid maid, HangState state) {
                // 头顶目标 Y = 钩子顶面 - HEAD_ANCHOR_FROM_TOP + 配置偏移
                double anchorY = state.hookPos.getY() + 1.0 - HEAD_ANCHOR_FROM_TOP
                                + ModConfig.CONFIG.hangMaidYOffset.get();
                // 实体脚底 Y = 头顶 Y - 实体高度
                double feetY = anchorY - maid.getBbHeight();
                // Example: with the top segment at y=64, an offset of 0 and a hitbox height of
                // 1.6, anchorY = 64 + 1 - 0.25 = 64.75 and feetY = 63.15. Her head therefore sits
                // 0.25 below the top face.
                maid.setPos(state.hookPos.getX() + 0.5, feetY, state.hookPos.getZ() + 0.5);
                // Velocity is zeroed on every tick so gravity and pushes never build up, since she
                // is re-placed here each tick.
                maid.setDeltaMovement(Vec3.ZERO);
                // hasImpulse marks the motion change so that it is sent to clients.
                maid.hasImpulse = true;
                // Reset on every tick so the time spent hanging never adds up to fall damage once
                // she is released.
                maid.fallDistance = 0;
                maid.getNavigation().stop();
        }

        // ====================================================================
        // 常量
        // ====================================================================

        /** 聊天气泡的红色。 */
        private static final int RED_COLOR = 0xFF0000;

        /** 随机数生成器。 */
        private static final Random RANDOM = new Random();

        // ====================================================================
        // 聊天气泡 + 公共消息 + 音效
        // ====================================================================

        /** 【随机台词】挂起时定时说的话。 */
        private static final String[] HANG_MESSAGES = {
                        "主人...我...我好害怕，放过我好吗",
                        "主人...为...为什么要这样对我，我...我好害怕",
                        "主人，这样把我吊在这里，身体...好痛苦ww",
                        "主人，把我吊在这里是要对我做什么，我...我好怕..."
        };

        /** 【随机台词】被玩家击打后的抱怨话。 */
        private static final String[] STRUGGLE_MESSAGES = {
                        "对不起，对不起，饶了我吧",
                        "我会好好听话的，饶了我吧",
                        "别伤害我，我会好好听话的，好么",
                        "别伤害我...求求你了...我什么都愿意做..."
        };

        // ====================================================================
        // 动画
        // ====================================================================

        private static void setMaidAnimation(EntityMaid maid, int animId) {
                // Sets the server-side ID that the tick handler compares against, stamps the time,
                // then sends the same ID to clients near the maid.
                maid.animationId = animId;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
        }

        /** 受击音效（MAID_HURT1-7）缓存。 */
        private static SoundEvent[] hurtSounds;

        /** 获取受击音效数组。 */
        private static SoundEvent[] getHurtSounds() {
                // Built once on first use and then reused, unlike getAllHurtSounds, which builds a
                // new array on each call.
                if (hurtSounds == null) {
                        hurtSounds = new SoundEvent[] {
                                        ModSounds.MAID_HURT1.get(), ModSounds.MAID_HURT2.get(),
                                        ModSounds.MAID_HURT3.get(), ModSounds.MAID_HURT4.get(),
                                        ModSounds.MAID_HURT5.get(), ModSounds.MAID_HURT6.get(),
                                        ModSounds.MAID_HURT7.get()
                        };
                }
                return hurtSounds;
        }

        /** 获取全部受击音效。 */
        private static SoundEvent[] getAllHurtSounds() {
                return new SoundEvent[] {
                                ModSounds.MAID_HURT1.get(), ModSounds.MAID_HURT2.get(),
                                ModSounds.MAID_HURT3.get(), ModSounds.MAID_HURT4.get(),
                                ModSounds.MAID_HURT5.get(), ModSounds.MAID_HURT6.get(),
                                ModSounds.MAID_HURT7.get(), ModSounds.MAID_HURT8.get(),
                                ModSounds.MAID_HURT9.get(), ModSounds.MAID_HURT10.get(),
                                ModSounds.MAID_HURT11.get(), ModSounds.MAID_HURT12.get(),
                                ModSounds.MAID_HURT13.get()
                };
        }

        /** 在聊天气泡中以红色显示消息。 */
        private static void showRedChatBubble(EntityMaid maid, String text) {
                // Both the hang lines and the struggle lines go through here, so every line from
                // this feature shows in red.
                Component redMsg = Component.literal(text).withColor(RED_COLOR);
                MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
        }

        /**
         * 向女仆附近的玩家广播公共消息（距离平方 400，即 20 格）。
         */
        private static void broadcastMessage(EntityMaid maid, Component msg) {
                MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
        }

        /** 公共消息的距离平方：20 格 → 400。 */
        private static final double CHAT_RANGE_SQ = 400;

        // ====================================================================
        // 女仆工作模式保存/恢复
        // ====================================================================

        /**
         * 挂起前保存女仆的当前工作模式，然后切换为空闲模式。
         *
         * <p>
         * 如果女仆当前没有任务或已经是空闲任务，则无需保存。
         * </p>
         */
        private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, HangState state) {
                // A task that is already saved is kept, so a later call, such as one from
                // tryRestoreHang after a persisted task was loaded, cannot replace it.
                if (state.savedWorkTask != null)
                        return; // 已保存过

                IMaidTask currentTask = maid.getTask();
                // A null or idle task leaves savedWorkTask null, so restoreWorkMode later changes
                // nothing.
                if (currentTask == null || currentTask instanceof TaskIdle) {
                        return; // 已经处于空闲状态，无需保存
                }

                // 保存当前任务，切换为 Idle
                state.savedWorkTask = currentTask;
                maid.setTask(TaskManager.getIdleTask());
        }

        /**
         * 恢复女仆放下前保存的工作模式。
         */
        private static void restoreWorkMode(EntityMaid maid, HangState state) {
                if (state.savedWorkTask == null)
                        return; // 没有保存过工作模式

                // Cleared after restoring so that a repeated restore does nothing.
                maid.setTask(state.savedWorkTask);
                state.savedWorkTask = null;
        }

        // ====================================================================
        // 持久化（重启后恢复）
        // ====================================================================

        private static void savePersistentHang(EntityMaid maid, HangState state) {
                // The hook coordinates are stored as three ints under PERSIST_KEY, with the saved
                // work task. The player UUID is not written, so it does not survive a restart.
                if (state.hookPos == null)
                        return;
                CompoundTag saved = new CompoundTag();
                saved.putInt("hookX", state.hookPos.getX());
                saved.putInt("hookY", state.hookPos.getY());
                saved.putInt("hookZ", state.hookPos.getZ());
                if (state.savedWorkTask != null)
                        saved.putString("savedTask", state.savedWorkTask.getUid().toString());
                // Replaces any earlier compound under the same key, so saving again after a
                // restore leaves a single entry.
                maid.getPersistentData().put(PERSIST_KEY, saved);
        }

        private static void clearPersistentHang(EntityMaid maid) {
                maid.getPersistentData().remove(PERSIST_KEY);
        }

        /**
         * 尝试从女仆持久化数据恢复挂起状态（重启后 / 区块重新加载时）。
         *
         * @return 恢复后的 HangState，或 null（无持久化数据或钩子已不存在）
         */
        private static HangState tryRestoreHang(EntityMaid maid) {
                // Only a server level can be restored; level is then used for the block check and
                // the game time below.
                if (!(maid.level() instanceof ServerLevel level))
                        return null;

                CompoundTag persistent = maid.getPersistentData();
                // Type id 10 requires the key to hold a compound; any other tag type under the key
                // is treated as no saved hang.
                if (!persistent.contains(PERSIST_KEY, 10))
                        return null; // 10 = CompoundTag

                CompoundTag saved = persistent.getCompound(PERSIST_KEY);
                // Missing coordinate keys read as 0 through getInt.
                BlockPos hookPos = new BlockPos(saved.getInt("hookX"), saved.getInt("hookY"), saved.getInt("hookZ"));

                // 钩子方块被拆除 → 清除持久化数据，不恢复
                if (!isMeatHookBlock(level.getBlockState(hookPos))) {
                        // Clears the stale data so later ticks stop checking this hook.
                        persistent.remove(PERSIST_KEY);
                        return null;
                }

                // 重建挂起状态
                long gameTime = level.getGameTime();
                // playerUuid stays null in a restored state.
                HangState state = new HangState();
                state.hookPos = hookPos;
                // The timers restart from the restore tick, so after a reload, speech, sound and
                // the first poison dose each wait a full interval again.
                state.lastSpeakTick = gameTime;
                state.lastSoundTick = gameTime;
                state.poisonNextTick = gameTime + (long) ModConfig.CONFIG.hangPoisonIntervalSeconds.get() * 20;
                state.struggleEndTick = -1;
                ResourceLocation taskUid = ResourceLocation.tryParse(saved.getString("savedTask"));
                if (taskUid != null)
                        TaskManager.findTask(taskUid).ifPresent(task -> state.savedWorkTask = task);
                // Without a persisted task, the task the maid has at restore time is what gets
                // saved. If she is already idle, release leaves her task unchanged.
                saveWorkModeAndSwitchToIdle(maid, state);
                // Saved again so the NBT holds the task captured at restore time when none had
                // been persisted.
                savePersistentHang(maid, state);
                // Added to STATES last; the calling tick continues with this state in the same
                // tick.
                STATES.put(maid.getUUID(), state);
                return state;
        }
}
