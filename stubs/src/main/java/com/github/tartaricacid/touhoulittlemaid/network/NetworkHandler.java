// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.network;

import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationMessage;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends to clients. In this one JVM the only client is Minecraft.getInstance(): a message reaches it
 * when it is addressed to that client's player. TLM's own messages are handled by their client handler
 * directly; any other payload goes through PacketDistributor (encode, decode, registered handler).
 */
public class NetworkHandler {
    /** Players within this distance of the entity count as nearby. */
    public static final double NEARBY_DISTANCE = 64.0;

    public static void sendToNearby(Entity entity, CustomPacketPayload message) {
        if (entity.level().isClientSide()) {
            return;
        }
        for (Player player : new ArrayList<>(entity.level().players())) {
            if (player instanceof ServerPlayer serverPlayer
                    && player.distanceToSqr(entity) <= NEARBY_DISTANCE * NEARBY_DISTANCE) {
                sendToClientPlayer(message, serverPlayer);
            }
        }
    }

    public static void sendToClientPlayer(CustomPacketPayload message, ServerPlayer player) {
        if (message instanceof MaidAnimationPackage || message instanceof MaidAnimationMessage
                || message instanceof SpawnParticlePackage) {
            Player client = Minecraft.getInstance().player;
            if (client == null || !client.getUUID().equals(player.getUUID())) {
                return;
            }
            if (message instanceof MaidAnimationPackage p) {
                MaidAnimationPackage.handle(p);
            } else if (message instanceof MaidAnimationMessage m) {
                MaidAnimationMessage.handle(m);
            } else {
                SpawnParticlePackage.handle((SpawnParticlePackage) message);
            }
            return;
        }
        PacketDistributor.sendToPlayer(player, message);
    }
}
