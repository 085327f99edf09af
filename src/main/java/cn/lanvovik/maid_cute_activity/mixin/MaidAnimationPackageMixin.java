/*
 * Filters incoming maid animation packets on the client. Some packets are left to the original
 * handler: those for non-custom animations, those arriving with no level, those whose entity is
 * not a loaded maid, and those for a maid not on the AnimBook exclusion list. For an excluded maid
 * the packet is dropped, and the maid's animation fields are reset locally instead.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.AnimBookData;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 控制 {@link MaidAnimationPackage} 客户端 handler 的放行逻辑：
 * - 非自定义动画：始终放行
 * - 自定义动画：目标女仆在 AnimBook 排除名单内时拦截，并在本地复位动画状态；否则放行
 *
 * 仅影响客户端。
 */
@Mixin(value = MaidAnimationPackage.class, remap = false)
public abstract class MaidAnimationPackageMixin {

    @Inject(method = "handle(Lcom/github/tartaricacid/touhoulittlemaid/network/message/MaidAnimationPackage;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$filterAnimPool(MaidAnimationPackage message, CallbackInfo ci) {
        // 只过滤自定义动画
        if (!AnimBookData.isCustomAnimation(message.animationId())) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // If the id does not resolve to a loaded maid, the packet passes through unchanged.
        if (!(level.getEntity(message.maidId()) instanceof EntityMaid maid)) return;
        if (!AnimBookData.isExcluded(maid)) return;

        // 拦截网络包，同时在本地把动画复位
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        maid.shouldReset = true;
        // Cancelling after the reset means the original handler never applies this packet;
        // animationId, animationRecordTime and shouldReset stay as set just above.
        ci.cancel();
    }
}
