/*
 * Checks whether the animation file of the entity being animated defines an animation named
 * PARALLEL_SLOT_NAME, using GeckoLib's animation cache. It returns false when the file is not
 * cached or lacks that entry.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;

import net.minecraft.resources.ResourceLocation;

public final class LeashGameLostParallelClient {
	public static final String PARALLEL_SLOT_NAME = "parallel4";

	private LeashGameLostParallelClient() {
	}

	public static boolean hasNativeParallelSlot(AnimationEvent<?> event) {
		ResourceLocation animLocation = event.getAnimatableEntity().getAnimationFileLocation();
		AnimationFile animFile = GeckoLibCache.getInstance().getAnimations().get(animLocation);
		return animFile != null && animFile.getAnimation(PARALLEL_SLOT_NAME) != null;
	}
}
