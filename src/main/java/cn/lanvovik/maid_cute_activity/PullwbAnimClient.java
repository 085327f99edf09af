/*
 * Tracks on the client which maids recently got a pullwb packet, and plays a pullwb animation on
 * their GeckoLib controller. onPullwbPacket sets an expiry 10 ticks ahead. isPullwbActive reports
 * that window and, once it has passed, drops both the expiry and the playing mark.
 * tickPullwbParallel starts the animation only for a maid not yet marked, first injecting pullwb
 * into the model's cached animation file under the same once-per-file rule used by the pullear
 * client helper. stopPullwbParallel clears the mark so the next call plays the animation again.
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

/**
 * pullwb 动画客户端辅助：为 maid geo 模型注入 <code>pullwb</code> 动画，并维护「最近收到 pullwb 包」状态。
 * <p>收包时调用 {@link #onPullwbPacket(UUID, int)} 记录；{@link #tickPullwbParallel} 在首次进入时注入并播放 pullwb。
 */
public final class PullwbAnimClient {

	public static final String PULLWB_ANIM_NAME = "pullwb";
	/** 模型中用于 pullwb 分层的 parallel 槽名。 */
	public static final String PARALLEL_SLOT_NAME = "parallel6";

	/** 每只女仆 pullwb 有效期结束时的游戏刻 */
	private static final Map<UUID, Long> PULLWB_END_GAME_TIME = new ConcurrentHashMap<>();

	/** 已开始播放 pullwb 的女仆，避免重复设置动画 */
	private static final Set<UUID> PULLWB_PLAYING = ConcurrentHashMap.newKeySet();

	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next injection
	 * attempt.
	 */
	private static Animation cachedPullwbAnimation;
	/**
	 * Handled locations and the file instance each one saw, compared by identity so a reloaded
	 * file is injected again.
	 */
	private static final Set<ResourceLocation> injectedModels = new HashSet<>();
	private static final Map<ResourceLocation, AnimationFile> injectedFiles = new HashMap<>();

	private PullwbAnimClient() {
	}

	/** 收到 pullwb 包时调用（仅客户端），10 tick 内认为 pullwb 有效 */
	public static void onPullwbPacket(UUID maidId, int messageIndex) {
		Level level = Minecraft.getInstance().level;
		// Each packet moves the expiry to 10 ticks after the client's current game time: receipt
		// at tick 500 keeps the maid active through tick 509.
		long endTick = level.getGameTime() + 10L;
		PULLWB_END_GAME_TIME.put(maidId, endTick);
	}

	/** 当前是否在 pullwb 有效期内；被排除的女仆始终返回 false，过期时清除记录 */
	public static boolean isPullwbActive(EntityMaid maid) {
		// Excluded maids return false without touching either record.
		if (AnimBookData.isExcluded(maid)) {
			return false;
		}
		Long endTick = PULLWB_END_GAME_TIME.get(maid.getUUID());
		if (endTick == null) {
			return false;
		}
		// Expiry is checked lazily here, the only place entries leave the end-time map. Clearing
		// PULLWB_PLAYING lets the next window play the animation again.
		if (maid.level().getGameTime() >= endTick) {
			PULLWB_END_GAME_TIME.remove(maid.getUUID());
			PULLWB_PLAYING.remove(maid.getUUID());
			return false;
		}
		return true;
	}

	/**
	 * 首次进入时注入 pullwb 动画，并在 controller 上播放一次。
	 */
	public static void tickPullwbParallel(AnimationEvent<?> event, EntityMaid maid) {
		UUID id = maid.getUUID();
		// Set.add returns true only for a UUID not yet present, so injection and setAnimation run
		// once until the mark is removed.
		if (PULLWB_PLAYING.add(id)) {
			ensurePullwbInjected(event);
			// Cleared before setAnimation so the controller does not keep its previously cached
			// animation.
			event.getController().clearAnimationCache();
			event.getController()
					.setAnimation(new AnimationBuilder().addAnimation(PULLWB_ANIM_NAME, ILoopType.EDefaultLoopTypes.PLAY_ONCE));
		}
	}

	/** 清除该女仆的 pullwb 播放记录 */
	public static void stopPullwbParallel(EntityMaid maid) {
		PULLWB_PLAYING.remove(maid.getUUID());
	}

	/** 模型是否有命名为 parallel6 的分层槽。 */
	public static boolean hasNativeParallelSlot(AnimationEvent<?> event) {
		ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
		AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
		// False when no file is cached for the location.
		return animFile != null && animFile.getAnimation(PARALLEL_SLOT_NAME) != null;
	}

	/**
	 * 若该模型尚未加载 pullwb 动画，则从本 mod 的 resources 加载并注入。
	 */
	private static void ensurePullwbInjected(AnimationEvent<?> event) {
		ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
		AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
		if (injectedModels.contains(animLocation) && injectedFiles.get(animLocation) == animFile) {
			return;
		}
		if (animFile != null) {
			// An existing pullwb, from the model or an earlier injection, is not replaced.
			if (animFile.getAnimation(PULLWB_ANIM_NAME) == null) {
				Animation pullwbAnim = getOrLoadPullwbAnimation();
				if (pullwbAnim != null) {
					animFile.putAnimation(PULLWB_ANIM_NAME, pullwbAnim);
				}
			}
		}
		// The location is marked even when no file was cached or loading failed, so it is not
		// retried until the cache holds another file for it.
		injectedModels.add(animLocation);
		injectedFiles.put(animLocation, animFile);
	}

	private static Animation getOrLoadPullwbAnimation() {
		if (cachedPullwbAnimation != null) {
			return cachedPullwbAnimation;
		}
		ResourceLocation animId = ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "geckolib/animations/pullwb.animation.json");
		try {
			Minecraft mc = Minecraft.getInstance();
			// Any failure, including a missing resource, is swallowed, and the method returns the
			// cache, which is still null.
			Resource resource = mc.getResourceManager().getResourceOrThrow(animId);
			try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				if (json != null && json.has("animations")) {
					JsonObject animations = json.getAsJsonObject("animations");
					if (animations.has(PULLWB_ANIM_NAME)) {
						// Assigned only when deserialization returns, so the cache holds either
						// nothing or a complete result.
						cachedPullwbAnimation = JsonAnimationUtils.deserializeJsonToAnimation(
								Map.entry(PULLWB_ANIM_NAME, animations.get(PULLWB_ANIM_NAME)),
								GeckoLibCache.getInstance().parser
						);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return cachedPullwbAnimation;
	}

}
