/*
 * Cuts maid voice lines on the server. At the head of the maid's playSound it asks
 * SilenceHandler.onMaidSoundPlay whether the sound may play, and it cancels the call when the
 * answer is false.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.SilenceHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 禁音女仆语音。
 *
 * <p>服务端在 {@link EntityMaid} 的 playSound 入口处交给 {@link SilenceHandler#onMaidSoundPlay}
 * 判定是否放行；不放行时直接取消这次播放。客户端不做处理。
 */
@Mixin(value = EntityMaid.class, remap = false)
public abstract class EntityMaidPlaySoundMixin {

    @Inject(
            method = "playSound",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void maidCuteActivity$silenceMaidVoice(SoundEvent soundEvent, float volume, float pitch,
                                                   CallbackInfo ci) {
        EntityMaid maid = (EntityMaid) (Object) this;
        // Client-side calls pass straight through, so the decision is made once, on the server.
        if (maid.level().isClientSide()) {
            return;
        }
        // A true result lets the original playSound continue; a false result cancels it before its
        // body runs.
        if (!SilenceHandler.onMaidSoundPlay(maid, soundEvent)) {
            ci.cancel();
        }
    }
}
