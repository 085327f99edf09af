/*
 * Feeds maid activity statistics from favorability events. Both apply overloads of
 * FavorabilityManager are intercepted at their head and routed into one handler. That handler
 * sorts the event type into entertainment or food and reports it to MaidStatsHandler with the
 * current game time. It runs only on the server and only for tamed maids. It also consults the
 * shadowed canAdd before counting, so a type for which canAdd returns false is not counted.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.MaidStatsHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FavorabilityManager.class, remap = false)
public abstract class FavorabilityManagerMixin {

    /**
     * Shadowed maid that owns this manager; it may be null, which handleStatsUpdate checks before
     * anything else.
     */
    @Shadow private EntityMaid maid;

    @Shadow public abstract boolean canAdd(String typeName);

    @Inject(method = "apply(Lcom/github/tartaricacid/touhoulittlemaid/entity/favorability/Type;)V",
            at = @At("HEAD"), remap = false)
    private void onApplyType(Type type, CallbackInfo ci) {
        handleStatsUpdate(type);
    }

    @Inject(method = "apply(Lcom/github/tartaricacid/touhoulittlemaid/entity/favorability/Type;I)V",
            at = @At("HEAD"), remap = false)
    private void onApplyTypeAndPoint(Type type, int count, CallbackInfo ci) {
        // Both overloads share one handler, so the point count of this overload plays no part in
        // the statistics.
        handleStatsUpdate(type);
    }

    /**
     * 只在女仆认主之后才累计统计。
     */
    private void handleStatsUpdate(Type type) {
        if (maid == null || maid.level().isClientSide()) return;
        if (!maid.isTame()) return;
        // The cast holds because client-side levels returned just above.
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        if (isEntertainmentType(type)) {
            if (!canAdd(type.getTypeName())) return;
            MaidStatsHandler.onEntertainmentBlock(maid, gameTime);
        }

        if (isFoodType(type)) {
            // STEAL_EDIBLE_BLOCK skips the canAdd check, so a stolen snack is counted even when
            // canAdd refuses its type; the three meal types still need canAdd to pass.
            if (type != Type.STEAL_EDIBLE_BLOCK && !canAdd(type.getTypeName())) return;
            // If the maid is using an item and the stack is non-empty, that stack is reported as
            // the food and the simple fallback is skipped; otherwise only the event type is
            // reported.
            if (maid.isUsingItem()) {
                ItemStack foodStack = maid.getUseItem();
                if (!foodStack.isEmpty()) {
                    MaidStatsHandler.onMaidEatFood(maid, foodStack, gameTime);
                    return;
                }
            }
            MaidStatsHandler.onMaidEatFoodSimple(maid, gameTime, type);
        }
    }

    private static boolean isEntertainmentType(Type type) {
        return type == Type.BOOKSHELF
                || type == Type.COMPUTER
                || type == Type.KEYBOARD
                || type == Type.GOMOKU
                || type == Type.GOMOKU_WIN
                || type == Type.CCHESS_WIN
                || type == Type.WCHESS_WIN;
    }

    private static boolean isFoodType(Type type) {
        return type == Type.WORK_MEAL
                || type == Type.HOME_MEAL
                || type == Type.ON_HOME_MEAL
                || type == Type.STEAL_EDIBLE_BLOCK;
    }
}
