/*
 * Keeps a hung maid from being treated as stuck in blocks. Inside baseTick the isInWall check is
 * redirected to report false, and hasLineOfSight is forced to true, whenever the maid has either
 * hang activity active. Both hooks use the same test, HangMaidHandler.isHangActive or
 * HangTypeHandler.isHangTypeActive, and every other entity keeps vanilla behaviour.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.HangMaidHandler;
import cn.lanvovik.maid_cute_activity.HangTypeHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 实体卡墙检测 mixin：
 *
 * 1. {@link #maidCuteActivity$isInWall(LivingEntity)} — 吊女仆活动中把 LivingEntity.baseTick 里
 *    对 isInWall() 的调用判为 false，避免被判卡墙而受窒息伤害。
 *
 * 2. {@link #maidCuteActivity$ignoreBlockLineOfSightWhenHung(Entity, CallbackInfoReturnable)} —
 *    吊女仆活动中女仆的 hasLineOfSight 一律返回 true，不再被方块遮挡。
 *
 * "吊活动中" 的判定为 {@link HangMaidHandler#isHangActive} 或 {@link HangTypeHandler#isHangTypeActive}。
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityIsInWallMixin {

    @Redirect(
            method = "baseTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;isInWall()Z")
    )
    private boolean maidCuteActivity$isInWall(LivingEntity self) {
        // Only the isInWall call inside baseTick is replaced; other callers of isInWall still see
        // the real value.
        if (self instanceof EntityMaid maid
                && (HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid))) {
            return false;
        }
        // Non-maids, and maids that are not hanging, fall back to the real check.
        return self.isInWall();
    }

    @Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true)
    private void maidCuteActivity$ignoreBlockLineOfSightWhenHung(Entity target,
                                                                 CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // When this test fails nothing is set, and the vanilla line-of-sight computation runs.
        if (self instanceof EntityMaid maid
                && (HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid))) {
            cir.setReturnValue(true);
        }
    }
}
