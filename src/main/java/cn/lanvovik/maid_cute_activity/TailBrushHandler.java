/*
 * Runs the tail-brushing interaction on the server. enterTailBrushMode, reached through
 * TailBrushPacket, seats the maid in front of the player and records a TailBrushState keyed by
 * maid UUID. onMaidTick keeps her facing the player's way and ends the session on conflicts,
 * distance or a missing player. onEntityInteract turns each right-click by that player into
 * begging, favorability, hearts and a possible fur drop. Holding sand adds a movement-speed
 * penalty recorded in PERSISTENT_SAND, which outlives the session and is cleared only by a brush
 * click or death. Entering and leaving are mirrored to the player's client with
 * TailBrushStatePacket, so both sides consume the click.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 女仆梳理尾巴（TailBrush）交互。
 * 开启后女仆移到玩家视线前方，与玩家同向坐下；
 * 玩家右键女仆 → 撒娇 + 爱心 + 好感 + 固定信息 + 可能掉尾巴毛。
 * 玩家手持沙子右键 → 移速降低，周期提示沙子消息；手持刷子右键 → 恢复原速 + 朝玩家掉落沙子。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class TailBrushHandler {

    /**
     * Favorability entry applied on every tail-brush right-click, both in an active session and
     * for the loneliness auto-request.
     */
    public static final Type TAIL_BRUSH_TYPE = new Type("TailBrush", 1, 24000);

    /**
     * Active sessions keyed by maid UUID. An entry exists only between enterTailBrushMode and
     * exitTailBrushMode or death, and is read and written only on the server side.
     */
    private static final Map<UUID, TailBrushState> STATES = new HashMap<>();
    /**
     * Sand slowdowns per maid UUID, kept after the session ends so the penalty and the periodic
     * complaint continue. Removed only by a brush click or the maid's death.
     */
    private static final Map<UUID, SandState> PERSISTENT_SAND = new HashMap<>();
    /**
     * Fixed id, so the sand modifier can be tested, replaced or removed without keeping a
     * reference to it.
     */
    private static final ResourceLocation SAND_SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "tail_brush_sand");
    private static final double EXIT_RANGE = 2.0D;
    /**
     * Squared so it compares directly with distanceToSqr: 2 blocks gives 4.0.
     */
    private static final double EXIT_RANGE_SQ = EXIT_RANGE * EXIT_RANGE;
    /**
     * 40 ticks, two seconds at 20 ticks per second, restarted by each brush click.
     */
    private static final int BEG_DURATION_TICKS = 40;
    private static final int SAND_MESSAGE_INTERVAL_TICKS = 20 * 20; // 20s 提示一句沙子消息
    private static final double CHAT_RANGE = 20.0D;
    /**
     * Handed to MaidChatMessage.broadcast as the squared value, 400.0.
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;

    /** 梳尾巴交互时的提示文本。 */
    private static final Component BRUSH_MESSAGE = Component.literal("谢谢主人，酒狐的尾巴很舒服哦～");
    private static final Component SAND_MESSAGE = Component.literal("尾巴里掺东西了Ծ‸Ծ");
    private static final Component CLEAN_MESSAGE = Component.literal("感觉干净了好多~");
    private static final Component ENTER_MESSAGE = Component.literal("开始梳尾巴");

    private TailBrushHandler() {
    }

    /**
     * 进入梳尾巴模式（由 {@link TailBrushPacket} 在服务端调用）。
     * 女仆移到玩家视线前方，与玩家同向坐下。
     */
    public static void enterTailBrushMode(EntityMaid maid, ServerPlayer player) {
        // Clears any pending loneliness request before the manual session starts.
        LonelinessHandler.cancelAnyActiveRequest(maid);
        Vec3 lookVec = player.getLookAngle();
        // Only the horizontal part of the look vector is used, so the maid lands up to one block
        // ahead at the player's own height. Looking straight down gives almost no offset, and she
        // lands on the player's spot.
        double targetX = player.getX() + lookVec.x;
        double targetY = player.getY();
        double targetZ = player.getZ() + lookVec.z;

        maid.teleportTo(targetX, targetY, targetZ);

        // Copying the player's yaw seats her facing the same way as the player, with her back to
        // the player behind her.
        float yaw = player.getYRot();
        maid.setYRot(yaw);
        maid.yHeadRot = yaw;
        maid.yBodyRot = yaw;
        maid.setInSittingPose(true);

        UUID maidId = maid.getUUID();
        // A fresh state replaces any existing one for this maid, resetting the beg timer and the
        // sand message timer.
        TailBrushState state = new TailBrushState();
        state.tailBrushPlayerId = player.getUUID();

        // 若已有持久的沙子状态，继续沿用
        SandState persSand = PERSISTENT_SAND.get(maidId);
        // Reuse the earlier sand record. Otherwise sand could be applied again on top of the
        // slowdown already in place.
        if (persSand != null) {
            // lastSandMessageTick stays -1, so the first tick of the session repeats the sand
            // complaint at once.
            state.sandApplied = true;
            state.sandSpeedMultiplier = persSand.speedMultiplier;
        }

        STATES.put(maidId, state);

        // 通知该玩家客户端进入梳尾巴状态
        NetworkHandler.sendToClientPlayer(new TailBrushStatePacket(maid.getId(), true), player);

        broadcastMessage(maid, ENTER_MESSAGE);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // All state lives on the server; client ticks stop here.
        if (maid.level().isClientSide()) return;
        UUID maidId = maid.getUUID();

        TailBrushState state = STATES.get(maidId);
        if (state == null) {
            // 检查持久的沙子状态
            SandState persSand = PERSISTENT_SAND.get(maidId);
            if (persSand != null) {
                // The slowdown is a transient modifier, which a chunk reload or a dimension change
                // drops, so it is put back for as long as the sand is in.
                AttributeInstance speed = maid.getAttribute(Attributes.MOVEMENT_SPEED);
                if (!speed.hasModifier(SAND_SPEED_MODIFIER_ID)) speed.addTransientModifier(persSand.speedModifier);
                // 女仆不在梳尾状态但沙子还在 —— 定期提示沙子消息
                ServerLevel level = (ServerLevel) maid.level();
                long gameTime = level.getGameTime();
                // -1 means no complaint has been shown yet, so one fires on the first tick; after
                // that, one every 400 ticks.
                if (persSand.lastSandMessageTick < 0L
                        || gameTime - persSand.lastSandMessageTick >= SAND_MESSAGE_INTERVAL_TICKS) {
                    broadcastMessage(maid, SAND_MESSAGE);
                    showChatBubble(maid, SAND_MESSAGE);
                    persSand.lastSandMessageTick = gameTime;
                }
            }
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // 与 Flatten/Pullear/HangMaid/HangType 冲突：激活时退出梳尾巴
        if (FlattenHandler.isFlattenActive(maid)) {
            // Each exit removes the state, so later ticks take the no-session branch above.
            exitTailBrushMode(maid, state);
            return;
        }
        if (PullearHandler.isPullearActive(maid)) {
            exitTailBrushMode(maid, state);
            return;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            exitTailBrushMode(maid, state);
            return;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            exitTailBrushMode(maid, state);
            return;
        }

        // 玩家不在同世界、已死亡或距离过远 → 退出
        ServerPlayer player = (ServerPlayer) level.getEntity(state.tailBrushPlayerId);
        // getEntity by UUID looks only in this maid's level, so a player in another dimension also
        // counts as gone.
        if (player == null || !player.isAlive()) {
            exitTailBrushMode(maid, state);
            return;
        }
        double distSq = maid.distanceToSqr(player);
        // Example: a player 2.5 blocks away gives 6.25 > 4.0 and ends the session.
        if (distSq > EXIT_RANGE_SQ) {
            exitTailBrushMode(maid, state);
            return;
        }

        // 每 tick：与玩家保持同一朝向
        float yaw = player.getYRot();
        // Re-applied every tick so her rotation keeps following the player's turns.
        maid.setYRot(yaw);
        maid.yHeadRot = yaw;
        maid.yBodyRot = yaw;

        // 服务端撒娇状态到期自动取消
        if (state.tailBrushBegEndTick >= 0L && gameTime >= state.tailBrushBegEndTick) {
            // -1 marks no running beg timer. Example: a click at tick 1000 sets 1040, and begging
            // stops on the first tick at or after 1040.
            maid.setBegging(false);
            state.tailBrushBegEndTick = -1L;
        }

        // 沙子消息提示
        if (state.sandApplied) {
            if (state.lastSandMessageTick < 0L
                    || gameTime - state.lastSandMessageTick >= SAND_MESSAGE_INTERVAL_TICKS) {
                broadcastMessage(maid, SAND_MESSAGE);
                showChatBubble(maid, SAND_MESSAGE);
                state.lastSandMessageTick = gameTime;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) return;

        // On the client the click is consumed whenever the mode looks active, so the client's own
        // interaction is skipped while the server handles the click.
        if (event.getEntity().level().isClientSide()) {
            if (isTailBrushInteractionActive(maid)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }

        // 冲突：互斥项激活时不处理
        if (FlattenHandler.isFlattenActive(maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;
        if (HangMaidHandler.isHangActive(maid)) return;
        if (HangTypeHandler.isHangTypeActive(maid)) return;

        UUID maidId = maid.getUUID();
        TailBrushState state = STATES.get(maidId);
        // Without a session, only the owner answering a loneliness tail-brush request gets a
        // response. It gives the same rewards as a session click but no chat message, beg timer or
        // sand handling, and the request is then resolved.
        if (state == null) {
            if (LonelinessHandler.isInAutoRequestTailBrush(maid) && maid.isOwnedBy(event.getEntity())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                ServerPlayer player = (ServerPlayer) event.getEntity();
                ServerLevel level = (ServerLevel) maid.level();
                long gameTime = level.getGameTime();

                maid.setBegging(true);
                maid.getFavorabilityManager().apply(TAIL_BRUSH_TYPE);
                NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
                MaidStatsHandler.onTailBrush(maid, gameTime);
                WineFoxFurDropHelper.tryDropTail(maid);
                LonelinessHandler.resolveAutoRequestTailBrush(maid);
            }
            return;
        }

        // 只响应开启梳尾巴的玩家本人
        if (!event.getEntity().getUUID().equals(state.tailBrushPlayerId)) return;

        // 取消原版交互
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        ServerPlayer player = (ServerPlayer) event.getEntity();
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        ItemStack heldItem = player.getMainHandItem();

        // 无论哪种右键，都触发撒娇（爱心+好感+固定信息+可能掉尾巴毛）
        maid.setBegging(true);
        // Every click restarts the timer that onMaidTick uses to stop begging.
        state.tailBrushBegEndTick = gameTime + BEG_DURATION_TICKS;
        broadcastMessage(maid, BRUSH_MESSAGE);
        showChatBubble(maid, BRUSH_MESSAGE);
        maid.getFavorabilityManager().apply(TAIL_BRUSH_TYPE);
        NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
        MaidStatsHandler.onTailBrush(maid, gameTime);
        WineFoxFurDropHelper.tryDropTail(maid);

        // 根据手持物决定沙子行为
        if (heldItem.is(Items.SAND) && !state.sandApplied) {
            // 主手沙子 → 按配置倍率降低移速（用临时修饰符压低基础值，使总值乘以倍率）
            state.sandApplied = true;
            // Sand only applies when none is in already; a second sand click just gets the shared
            // rewards.
            double multiplier = ModConfig.CONFIG.tailBrushSandSpeedMultiplier.get();
            double originalValue = maid.getAttributeValue(Attributes.MOVEMENT_SPEED);
            double originalBase = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
            // Scaling the base alone would leave modifier bonuses unscaled. Example: base 0.5 with
            // +0.1 from modifiers gives a total of 0.6. A multiplier of 0.5 targets 0.3, so the
            // modifier takes the effective base to 0.3 - 0.1 = 0.2.
            double modifierContribution = originalValue - originalBase;
            double targetValue = originalValue * multiplier;
            // For base 0.5, +0.1 from modifiers and multiplier 0.5, the added amount is 0.3 - 0.1
            // - 0.5 = -0.3, so the total becomes 0.5 - 0.3 + 0.1 = 0.3.
            AttributeModifier sandModifier = new AttributeModifier(
                    SAND_SPEED_MODIFIER_ID, targetValue - modifierContribution - originalBase,
                    AttributeModifier.Operation.ADD_VALUE);
            // Not saved with the maid, so a restart, which forgets PERSISTENT_SAND, also ends the
            // slowdown.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).addOrUpdateTransientModifier(sandModifier);
            state.sandSpeedMultiplier = multiplier;
            // Set to now, so the next periodic complaint comes 400 ticks after this immediate one.
            state.lastSandMessageTick = gameTime;
            broadcastMessage(maid, SAND_MESSAGE);
            showChatBubble(maid, SAND_MESSAGE);
            // 存入持久状态
            SandState persSand = new SandState();
            // The same modifier object is stored so that onMaidTick can put it back when the
            // attribute no longer has it.
            persSand.speedModifier = sandModifier;
            persSand.speedMultiplier = multiplier;
            persSand.lastSandMessageTick = gameTime;
            PERSISTENT_SAND.put(maidId, persSand);
        } else if (heldItem.is(Items.BRUSH) && state.sandApplied) {
            // 主手刷子且沙子已应用 → 恢复移速 + 掉出沙子
            state.sandApplied = false;
            // 恢复原速
            maid.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SAND_SPEED_MODIFIER_ID);
            // 显示清理消息
            broadcastMessage(maid, CLEAN_MESSAGE);
            // The removed sand is handed back as one item thrown toward the player. Dropping the
            // persistent record also ends the periodic complaint outside sessions.
            showChatBubble(maid, CLEAN_MESSAGE);
            // 掉出沙子（朝玩家方向抛出）
            dropItemToward(maid, player, new ItemStack(Items.SAND));
            // 移除持久沙子状态
            PERSISTENT_SAND.remove(maidId);
        }
    }

    /**
     * 梳尾巴模式下，手持空的智能台阶右键女仆时取消该交互。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractMaid(InteractMaidEvent event) {
        EntityMaid maid = event.getMaid();
        // Only the empty smart slab is blocked; other items pass through untouched here.
        if (!event.getStack().is(InitItems.SMART_SLAB_EMPTY.get())) return;
        if (isTailBrushInteractionActive(maid)) {
            event.setCanceled(true);
        }
    }

    private static boolean isTailBrushInteractionActive(EntityMaid maid) {
        if (maid.level().isClientSide()) {
            // The client knows about the session only from TailBrushStatePacket, so it also
            // accepts animation id 107.
            return TailBrushClientState.isActive(maid.getId()) || maid.animationId == 107;
        }
        // On the server a pending loneliness request also counts as active, matching the
        // auto-request branch in onEntityInteract.
        return STATES.containsKey(maid.getUUID())
                || LonelinessHandler.isInAutoRequestTailBrush(maid);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        UUID maidId = maid.getUUID();
        TailBrushState state = STATES.get(maidId);
        // Only the session ends; the sand slowdown stays in place.
        if (state == null) return;
        // 受击立即中断梳尾巴状态
        exitTailBrushMode(maid, state);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        UUID maidId = maid.getUUID();
        // Death clears both maps and the speed modifier. This and a brush click are the only
        // places where the sand penalty ends.
        STATES.remove(maidId);
        // 清理持久沙子状态
        PERSISTENT_SAND.remove(maidId);
        // 移除沙子移速减速
        maid.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SAND_SPEED_MODIFIER_ID);
    }

    private static void exitTailBrushMode(EntityMaid maid, TailBrushState state) {
        // 通知玩家客户端退出梳尾巴状态
        ServerPlayer owner = maid.level() instanceof ServerLevel serverLevel
                ? (ServerPlayer) serverLevel.getEntity(state.tailBrushPlayerId) : null;
        // The packet goes to the session's player only when they are in the maid's level.
        if (owner != null) {
            NetworkHandler.sendToClientPlayer(new TailBrushStatePacket(maid.getId(), false), owner);
        }

        // Standing up and stopping begging undo what entering and clicking set. Removing the state
        // makes the next tick take the no-session path.
        maid.setInSittingPose(false);
        maid.setBegging(false);
        STATES.remove(maid.getUUID());
        // 注意：不恢复沙子移速（持久化沙子状态继续生效直到死亡 / 再次清尾）
    }

    /**
     * 朝玩家方向抛出物品：在女仆朝玩家 2 格处生成，带水平和上扬速度。
     */
    private static void dropItemToward(EntityMaid maid, Player player, ItemStack stack) {
        // Unit vector from maid to player. With the player within about 2 blocks during a session,
        // the item spawns 2 blocks along it, near or past the player and one block up.
        Vec3 dir = player.position().subtract(maid.position()).normalize();
        ItemEntity item = new ItemEntity(
                maid.level(),
                maid.getX() + dir.x * 2, maid.getY() + 1.0, maid.getZ() + dir.z * 2,
                stack);
        // A horizontal speed of 0.3 toward the player plus 0.2 upward gives a short arc.
        item.setDeltaMovement(dir.x * 0.3, 0.2, dir.z * 0.3);
        maid.level().addFreshEntity(item);
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    /**
     * 在女仆头顶显示文本气泡，与 {@link #broadcastMessage} 的聊天消息同时使用。
     */
    private static void showChatBubble(EntityMaid maid, Component msg) {
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
    }

    /** 单个梳尾实例的服务端内存态（重启即消失，不持久化）。 */
    private static class TailBrushState {
        /**
         * Player who opened the session; only their clicks are handled.
         */
        UUID tailBrushPlayerId;
        /**
         * Tick when begging stops, or -1 when no timer runs.
         */
        long tailBrushBegEndTick = -1L;
        /**
         * True while sand is in, including sand carried over from PERSISTENT_SAND.
         */
        boolean sandApplied;
        double sandSpeedMultiplier;
        long lastSandMessageTick = -1L;
    }

    /** 沙子持久化状态——退出梳尾巴后沙子仍然生效，等待下次清尾。 */
    private static class SandState {
        /**
         * Kept so the identical modifier can be re-added after the attribute loses it.
         */
        AttributeModifier speedModifier;
        double speedMultiplier;
        long lastSandMessageTick = -1L;
    }
}
