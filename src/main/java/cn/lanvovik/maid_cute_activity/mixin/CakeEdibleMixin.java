/*
 * Hooks the return of CakeEdible.consume from Touhou Little Maid and, when it reports success on
 * the server, calls FoodGuardHandler.onCakeBite with the maid's level, the cake position and the
 * maid as the eater. This is the same handler that player bites reach through CakeBlockMixin.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.FoodGuardHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.CakeEdible;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notifies FoodGuardHandler when a maid successfully eats from a cake block via CakeEdible.
 */
@Mixin(value = CakeEdible.class, remap = false)
public abstract class CakeEdibleMixin {

    @Inject(method = "consume", at = @At("RETURN"), remap = false)
    private void maidActivity$onCakeConsumed(EntityMaid maid, BlockPos pos, BlockState state,
                                             CallbackInfoReturnable<Boolean> cir) {
        if (maid.level().isClientSide()) return;
        // False means the maid took no bite, so nothing is reported.
        if (!cir.getReturnValue()) return;
        // With the client side excluded, the level is cast straight to ServerLevel, and the maid
        // takes the place that CakeBlockMixin gives to the player.
        FoodGuardHandler.onCakeBite((ServerLevel) maid.level(), pos, maid);
    }
}
