/*
 * Wraps the stroll predicate passed to RandomStroll.strollFlyOrSwim. A maid that is holding hands,
 * has an active brush request or is giving a gift never passes it, while other mobs keep the
 * original predicate.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.BrushRequestHandler;
import cn.lanvovik.maid_cute_activity.GiftHandler;
import cn.lanvovik.maid_cute_activity.HoldHandHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.RandomStroll;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 阻止女仆在【牵手 / 梳毛请求 / 送礼】进行期间随机漫步。
 *
 * 这里只锁「漫步」这一项 vanilla 行为，其它行为不受影响。
 */
@Mixin(RandomStroll.class)
public abstract class RandomStrollMixin {

    @ModifyVariable(
            method = "strollFlyOrSwim",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static Predicate<PathfinderMob> maidCuteActivity$blockStrollDuringHoldHand(Predicate<PathfinderMob> canStroll) {
        // The original predicate is tested first and must also pass, and the maid checks apply
        // only when the mob is an EntityMaid. Example: a maid with an active gift fails even when
        // canStroll alone would allow her.
        return mob -> canStroll.test(mob) && (!(mob instanceof EntityMaid maid)
                || (!HoldHandHandler.isHoldHandActive(maid)
                && !BrushRequestHandler.isBrushRequestActive(maid)
                && !GiftHandler.isGiftActive(maid)));
    }

}
