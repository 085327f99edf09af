/*
 * Hooks the return of CakeBlock.eat so that, on the server, a bite that actually happened is
 * reported to FoodGuardHandler.onCakeBite together with the level, the cake position and the
 * player.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.FoodGuardHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notifies FoodGuardHandler when a player successfully takes a bite of a cake block.
 */
@Mixin(CakeBlock.class)
public abstract class CakeBlockMixin {

    /**
     * Injecting at RETURN lets the hook read the InteractionResult that eat produced.
     */
    @Inject(method = "eat", at = @At("RETURN"))
    private static void maidActivity$onCakeEat(LevelAccessor level, BlockPos pos, BlockState state, Player player,
                                               CallbackInfoReturnable<InteractionResult> cir) {
        // Client-side calls are ignored, so each bite is reported only once, from the server.
        if (level.isClientSide()) return;
        // A result that does not consume the action means no bite was taken, so nothing is
        // reported.
        if (!cir.getReturnValue().consumesAction()) return;
        // The pattern match supplies the ServerLevel that onCakeBite takes.
        if (level instanceof ServerLevel serverLevel) {
            FoodGuardHandler.onCakeBite(serverLevel, pos, player);
        }
    }
}
