// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (only the members this mod calls).
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Direction;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

/**
 * Loopback delivery for one JVM that plays both sides. Each payload is encoded with its registered
 * STREAM_CODEC, decoded again, and the copy goes to the registered handler.
 * To the server, the sender is {@link #serverPlayerOfClient}: the launcher sets it to the server-side
 * player of the local client when that player joins. To a client, the receiver is
 * Minecraft.getInstance().player, and only payloads addressed to that player (same UUID) arrive.
 */
public final class PacketDistributor {
    /** The server-side player of the one local client (set by the launcher / tests). */
    public static ServerPlayer serverPlayerOfClient;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (serverPlayerOfClient == null) {
            throw new IllegalStateException("No server player for the local client (PacketDistributor.serverPlayerOfClient)");
        }
        deliver(payload, serverPlayerOfClient, Direction.TO_SERVER);
        for (CustomPacketPayload p : payloads) {
            deliver(p, serverPlayerOfClient, Direction.TO_SERVER);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        if (client == null || !client.getUUID().equals(player.getUUID())) {
            return; // that player has no client in this JVM
        }
        deliver(payload, client, Direction.TO_CLIENT);
        for (CustomPacketPayload p : payloads) {
            deliver(p, client, Direction.TO_CLIENT);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Player receiverSide, Direction direction) {
        Registration<T> reg = (Registration<T>) PayloadRegistrar.registrations().get(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        if (reg.direction() != Direction.BOTH && reg.direction() != direction) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        reg.codec().encode(buf, payload);
        T copy = reg.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, "
                    + buf.readableBytes() + " bytes extra");
        }
        System.out.println("[seen] packet " + payload.type().id() + " -> " + (direction == Direction.TO_SERVER ? "server" : "client"));
        IPayloadContext context = () -> receiverSide;
        Level shown = Entity.clientView;
        Entity.clientView = direction == Direction.TO_SERVER ? null : Minecraft.getInstance().level;
        try {
            reg.handler().handle(copy, context);
        } finally {
            Entity.clientView = shown;
        }
    }
}
