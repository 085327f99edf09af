// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.network.message;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: maid #maidId now plays animation animationId (recorded at the client's receive time). */
public record MaidAnimationPackage(int maidId, int animationId) implements CustomPacketPayload {
    public static final Type<MaidAnimationPackage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid_animation"));

    @Override
    public Type<MaidAnimationPackage> type() {
        return TYPE;
    }

    /** Client handler. */
    public static void handle(MaidAnimationPackage message) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (level.getEntity(message.maidId()) instanceof EntityMaid maid) {
            maid.animationId = message.animationId();
            maid.animationRecordTime = System.currentTimeMillis();
            System.out.println("[seen] anim " + message.animationId() + " maid#" + maid.getId());
        }
    }
}
