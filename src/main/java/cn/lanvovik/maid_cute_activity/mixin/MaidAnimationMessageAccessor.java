/*
 * Lets other code read the maidId and animationId fields of a MaidAnimationMessage by casting the
 * message to this interface; remap is off, so the field names must match exactly.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = MaidAnimationMessage.class, remap = false)
public interface MaidAnimationMessageAccessor {

    /**
     * Returns the message's maidId field.
     */
    @Accessor(value = "maidId")
    int maidCuteActivity$maidId();

    /**
     * Returns the message's animationId field.
     */
    @Accessor(value = "animationId")
    int maidCuteActivity$animationId();
}
