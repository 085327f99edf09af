// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationMessage (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.network.message;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Older-style animation message: same content as MaidAnimationPackage, kept in plain fields. */
public class MaidAnimationMessage implements CustomPacketPayload {
    public static final Type<MaidAnimationMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid_animation_message"));

    private final int maidId;
    private final int animationId;

    public MaidAnimationMessage(int maidId, int animationId) {
        this.maidId = maidId;
        this.animationId = animationId;
    }

    @Override
    public Type<MaidAnimationMessage> type() {
        return TYPE;
    }

    /** Client handler. */
    public static void handle(MaidAnimationMessage message) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(message.maidId) instanceof EntityMaid maid) {
            maid.animationId = message.animationId;
            maid.animationRecordTime = System.currentTimeMillis();
            System.out.println("[seen] anim " + message.animationId + " maid#" + maid.getId());
        }
    }
}
