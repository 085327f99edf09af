/*
 * Plays one of five loading-phase sounds at random on a maid. The array is built from ModSounds
 * holders on the first playRandom call and reused after that.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;

/**
 * LOADING 中段池：5 条候选音效，随机播出其中一条。
 * <p>
 * 共享冷却见 {@link #COOLDOWN_TICKS}。
 */
public final class LoadingMiddleSounds {

	/** 共享冷却（tick）——4 秒 */
	public static final long COOLDOWN_TICKS = 20L * 4L;

	private static final Random RANDOM = new Random();

	private static SoundEvent[] sounds;

	private LoadingMiddleSounds() {
	}

	/** 首次调用时才从注册表取出声音（懒加载）。 */
	private static SoundEvent[] sounds() {
		// Resolving the holders here rather than in a static initializer means loading the class
		// does not touch the registry.
		if (sounds == null) {
			sounds = new SoundEvent[]{
					ModSounds.MAID_LOADING_MIDDLE0.get(),
					ModSounds.MAID_LOADING_MIDDLE1.get(),
					ModSounds.MAID_LOADING_MIDDLE2.get(),
					ModSounds.MAID_LOADING_MIDDLE3.get(),
					ModSounds.MAID_LOADING_MIDDLE4.get()
			};
		}
		return sounds;
	}

	/** 从 5 条里随机抽一条播出。 */
	public static void playRandom(EntityMaid maid) {
		SoundEvent[] all = sounds();
		// The index is uniform over 0 to length-1.
		maid.playSound(all[RANDOM.nextInt(all.length)], 1.0F, 1.0F);
	}
}
