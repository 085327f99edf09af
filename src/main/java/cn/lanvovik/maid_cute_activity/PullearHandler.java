/*
 * Runs the server-side pullear interaction, in which a maid is held one block in front of a player
 * and now and then speaks, makes hurt sounds and takes damage. startPullear cancels the maid's
 * other interactions, records a PullearState keyed by her UUID, parks her task as idle, starts the
 * animation and tells the player's client. onMaidTick then drives each tick from that state until
 * endPullear removes it, restores the task and animation, and tells the client again. The STATES
 * map is what isPullearActive, pullearOwner and the knockback handler read. isHeadHit is a
 * separate geometric test.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 拉耳朵（pullear）：女仆被固定在玩家前方并播放 pullear 动画。
 * 期间定时说话（聊天 + 红色气泡）、按配置播放受伤声并造成伤害；不受击退。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class PullearHandler {

	/** 动画 ID */
	public static final int PULLEAR_ANIM_ID = 141;
	/**
	 * 300 ticks is 15 seconds at 20 ticks per second.
	 */
	private static final long SAY_INTERVAL_TICKS = 300L;
	private static final double CHAT_RANGE = 20D;
	/**
	 * Passed in squared form to the chat broadcast; a range of 20 blocks gives 400.
	 */
	private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
	/**
	 * Fraction of the bounding-box height at or above which a hit counts as the head: for a box
	 * 1.5 tall starting at y 64, hits at y 65 or higher qualify.
	 */
	private static final double HEAD_RATIO = 2D / 3D;
	private static final int RED_COLOR = 0xFF0000;

	private static final Random RANDOM = new Random();

	private static final String[] PULLEAR_MESSAGES = {
			"呜呜呜...我的耳朵...",
			"耳朵...好疼...",
			"不要啊主人，耳朵要断了..."
	};

	private PullearHandler() {
	}

	/**
	 * One entry per maid in pullear, keyed by maid UUID; the presence of an entry alone means the
	 * interaction is active.
	 */
	private static final Map<UUID, PullearState> STATES = new HashMap<>();

	/**
	 * Filled lazily by getHurtSounds; index 0 holds MAID_HURT1.
	 */
	private static SoundEvent[] hurtSounds;

	/**
	 * Timers in game ticks, each compared against the level's game time rather than counted down.
	 */
	private static class PullearState {
		UUID playerUuid;
		long lastSayTick;
		long lastSoundTick;
		long startTick;
		long lastDamageTick;
		/** 进入时暂存的工作模式；结束时恢复。 */
		IMaidTask savedWorkTask;
	}

	public static boolean isPullearActive(EntityMaid maid) {
		return STATES.containsKey(maid.getUUID());
	}

	public static UUID pullearOwner(EntityMaid maid) {
		PullearState state = STATES.get(maid.getUUID());
		return state == null ? null : state.playerUuid;
	}

	public static void startPullear(EntityMaid maid, Player player) {
		// A maid that is a passenger never enters pullear, and nothing is cancelled or recorded
		// for her.
		if (maid.isPassenger()) {
			return;
		}
		// 互斥：取消其它互动动画与状态
		HangMaidHandler.releaseHang(maid);
		HangTypeHandler.releaseHangType(maid);
		LonelinessHandler.cancelInteractionEventsForPullear(maid);
		TailPullInteractionHandler.cancelInteraction(maid);
		MoreDanceHandler.cancelDance(maid);
		FoodGuardHandler.cancelGuard(maid);
		PullwbHandler.cancelPullwb(maid);
		LaowuPoseHandler.cancelPose(maid);
		LonelinessHandler.cancelChokeEvent(maid);
		CompanionHandler.cancelCompanion(maid);
		ComfortOwnerHandler.cancelComfortOwner(maid);
		BegFoodHandler.cancelBegFood(maid);
		SleepWithYouHandler.cancelSleepWithYou(maid);
		MercyHandler.cancelMercy(maid);
		MaidBellHandler.cancelBegging(maid);
		MaidBellHandler.cancelLostBell(maid);
		MaidBellHandler.cancelPullback(maid);
		if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
			MaidsitHandler.leaveMaidsit(maid);
		}
		// She must be standing and awake before the animation starts; onMaidTick repeats these
		// checks every tick.
		if (maid.isMaidInSittingPose()) {
			maid.setInSittingPose(false);
		}
		if (maid.isSleeping()) {
			maid.stopSleeping();
		}
		long gameTime = maid.level().getGameTime();
		PullearState state = STATES.computeIfAbsent(maid.getUUID(), k -> new PullearState());
		// A repeat call by the same player keeps the existing timers, so the damage delay is not
		// restarted. A different player, or a fresh state whose playerUuid is null, resets them.
		boolean alreadyActive = player.getUUID().equals(state.playerUuid);
		state.playerUuid = player.getUUID();
		if (!alreadyActive) {
			// Backdating by a full interval makes the first message fire on the first processed
			// tick: a start at tick 1000 stores 700, and 1000 − 700 = 300 meets the interval.
			state.lastSayTick = gameTime - SAY_INTERVAL_TICKS;
			state.lastSoundTick = gameTime;
			state.startTick = gameTime;
			state.lastDamageTick = gameTime;
		}
		// Also runs on repeat calls; it returns early once a task is saved, so the original task
		// is never overwritten by idle.
		saveWorkModeAndSwitchToIdle(maid, state);
		// While flatten is active its animation takes priority, and pullear is not applied.
		if (!FlattenHandler.isFlattenActive(maid)) {
			setMaidAnimation(maid, PULLEAR_ANIM_ID);
		}
		// 通知该玩家客户端拉耳朵开始
		if (player instanceof ServerPlayer serverPlayer) {
			PacketDistributor.sendToPlayer(serverPlayer, new PullEarStatePacket(true));
		}
	}

	/**
	 * 结束拉耳状态：恢复工作模式与动画，并通知玩家客户端。
	 */
	public static void endPullear(EntityMaid maid) {
		// Removing the state first makes a second end call a no-op and stops onMaidTick from
		// acting on this maid.
		PullearState state = STATES.remove(maid.getUUID());
		if (state == null) {
			return;
		}
		restoreWorkMode(maid, state);
		// The animation is reset only if it is still pullear, so an animation set by another
		// interaction in the meantime is kept.
		if (maid.animationId == PULLEAR_ANIM_ID) {
			maid.animationId = 0;
			maid.animationRecordTime = System.currentTimeMillis();
			NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
		}
		// 通知该玩家客户端拉耳朵结束
		if (maid.level() instanceof ServerLevel serverLevel) {
			// If the player is no longer in this level, no packet is sent, but the state is
			// already gone.
			Player player = serverLevel.getPlayerByUUID(state.playerUuid);
			if (player instanceof ServerPlayer serverPlayer) {
				PacketDistributor.sendToPlayer(serverPlayer, new PullEarStatePacket(false));
			}
		}
	}

	/** 供外部取消拉耳，与 endPullear 等价。 */
	public static void cancelPullear(EntityMaid maid) {
		endPullear(maid);
	}

	@SubscribeEvent
	public static void onMaidTick(MaidTickEvent event) {
		EntityMaid maid = event.getMaid();
		if (maid.level().isClientSide()) {
			return;
		}
		UUID maidId = maid.getUUID();
		PullearState state = STATES.get(maidId);
		if (state == null) {
			return;
		}
		if (!maid.isAlive()) {
			endPullear(maid);
			return;
		}
		// The cast relies on the client-side return above.
		ServerLevel level = (ServerLevel) maid.level();
		long gameTime = level.getGameTime();
		// 每 10 秒清理一次残留状态
		if (gameTime % 200L == 0L) {
			MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
		}
		Player player = level.getPlayerByUUID(state.playerUuid);
		// Ends pullear when the owner is not found, is dead, or is in a different level from the
		// maid.
		if (player == null || !player.isAlive() || player.level() != maid.level()) {
			endPullear(maid);
			return;
		}
		// 拉耳朵时保持站立、非睡眠
		if (maid.isMaidInSittingPose()) {
			maid.setInSittingPose(false);
		}
		if (maid.isSleeping()) {
			maid.stopSleeping();
		}
		// 女仆固定在玩家朝向前方一格处
		float yaw = player.getYRot();
		// Horizontal facing vector from Minecraft yaw, where 0 faces +Z: yaw 90 gives dx −1 and dz
		// 0, so the maid is placed one block toward −X.
		double dx = -Math.sin(Math.toRadians(yaw));
		double dz = Math.cos(Math.toRadians(yaw));
		maid.teleportTo(player.getX() + dx, player.getY(), player.getZ() + dz);
		// Teleporting every tick pins her, and stopping navigation keeps pathing from moving her
		// between ticks.
		maid.getNavigation().stop();
		// 未开启扁平时保持 pullear 动画；开启扁平时由扁平处理接管，此处不覆盖。
		if (!FlattenHandler.isFlattenActive(maid) && maid.animationId != PULLEAR_ANIM_ID) {
			setMaidAnimation(maid, PULLEAR_ANIM_ID);
		}
		// 对话：每 15 秒播放一次随机文案（普通聊天 + 红色气泡）
		if (gameTime - state.lastSayTick >= SAY_INTERVAL_TICKS) {
			state.lastSayTick = gameTime;
			String rawText = PULLEAR_MESSAGES[RANDOM.nextInt(PULLEAR_MESSAGES.length)];
			showRedChatBubble(maid, rawText);
			broadcastMessage(maid, Component.literal(rawText));
		}
		// 拉耳声：按配置间隔播放；pullearSoundIndex 1-7 时使用对应 maid_hurtX，其它值时随机
		long soundIntervalTicks = ModConfig.CONFIG.pullearSoundIntervalSeconds.get() * 20L;
		if (gameTime - state.lastSoundTick >= soundIntervalTicks) {
			state.lastSoundTick = gameTime;
			SoundEvent[] sounds = getHurtSounds();
			int index = ModConfig.CONFIG.pullearSoundIndex.get();
			if (index >= 1 && index <= 7) {
				maid.playSound(sounds[index - 1], 1.0F, 1.0F);
			} else {
				maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0F, 1.0F);
			}
		}
		// 伤害：进入拉耳后 pullearDamageDelaySeconds 秒起，每 pullearDamageIntervalSeconds 秒 pullearDamageAmount 点伤害
		long damageDelayTicks = ModConfig.CONFIG.pullearDamageDelaySeconds.get() * 20L;
		long damageIntervalTicks = ModConfig.CONFIG.pullearDamageIntervalSeconds.get() * 20L;
		// Example: start at tick 1000 with a 5 s delay and a 2 s interval. Because lastDamageTick
		// also starts at 1000, the first hit lands at tick 1100 and the next at 1140.
		if (gameTime - state.startTick >= damageDelayTicks
				&& gameTime - state.lastDamageTick >= damageIntervalTicks) {
			state.lastDamageTick = gameTime;
			// If this kills the maid, the next tick ends pullear through the isAlive check.
			maid.hurt(maid.damageSources().generic(), ModConfig.CONFIG.pullearDamageAmount.get());
		}
	}

	@SubscribeEvent
	public static void onKnockback(LivingKnockBackEvent event) {
		if (!(event.getEntity() instanceof EntityMaid maid)) {
			return;
		}
		if (isPullearActive(maid)) {
			// Cancelling knockback keeps hits from moving the maid away from her pinned spot
			// between teleports.
			event.setCanceled(true);
		}
	}

	/** 射线与女仆 AABB 相交，且命中点高度 >= 女仆高度*2/3（头部）则返回 true */
	public static boolean isHeadHit(Player player, EntityMaid maid) {
		Vec3 eyePos = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		// The ray runs 6 blocks from the eyes along the look direction.
		Vec3 reach = eyePos.add(look.scale(6D));
		AABB box = maid.getBoundingBox();
		// The box is grown by 0.1 on every side for the ray test only. The head threshold uses the
		// ungrown box, so a hit on the grown top margin still counts.
		Vec3 hit = box.inflate(0.1D).clip(eyePos, reach).orElse(null);
		if (hit == null) {
			return false;
		}
		double minY = box.minY;
		double height = box.getYsize();
		return hit.y >= minY + height * HEAD_RATIO;
	}

	private static SoundEvent[] getHurtSounds() {
		if (hurtSounds == null) {
			// The order matters: a pullearSoundIndex of n plays element n − 1.
			hurtSounds = new SoundEvent[]{
					ModSounds.MAID_HURT1.get(),
					ModSounds.MAID_HURT2.get(),
					ModSounds.MAID_HURT3.get(),
					ModSounds.MAID_HURT4.get(),
					ModSounds.MAID_HURT5.get(),
					ModSounds.MAID_HURT6.get(),
					ModSounds.MAID_HURT7.get()
			};
		}
		return hurtSounds;
	}

	private static void setMaidAnimation(EntityMaid maid, int animId) {
		maid.animationId = animId;
		// Uses wall-clock time, like the reset in endPullear; the package tells nearby clients
		// which animation to play.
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

	/** 暂存当前工作模式并设为待命；仅当尚未暂存且当前模式非空、非待命时执行。 */
	private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, PullearState state) {
		if (state.savedWorkTask != null) {
			return;
		}
		IMaidTask currentTask = maid.getTask();
		// A maid with no task, or one already idle, saves nothing, so restoreWorkMode later leaves
		// her task unchanged.
		if (currentTask == null || currentTask instanceof TaskIdle) {
			return;
		}
		state.savedWorkTask = currentTask;
		maid.setTask(TaskManager.getIdleTask());
	}

	/** 结束拉耳状态时恢复暂存的工作模式；无暂存时不修改。 */
	private static void restoreWorkMode(EntityMaid maid, PullearState state) {
		if (state.savedWorkTask == null) {
			return;
		}
		maid.setTask(state.savedWorkTask);
		// Cleared after restoring, so a second restore call changes nothing.
		state.savedWorkTask = null;
	}
}
