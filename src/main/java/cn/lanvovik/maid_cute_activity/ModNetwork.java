/*
 * Builds the mod's single network channel, gives every packet type a numeric id, its wire format
 * and its allowed direction, and offers three send helpers. register must run before anything is
 * sent, because the channel only knows a message class once it has an id. Ids come from
 * registration order, so client and server must register the same list in the same order.
 * Server-bound and client-bound packets share one id sequence, and each decoder reads fields in
 * exactly the order its encoder wrote them.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {

    /**
     * The handshake uses this version string, and both the client and server predicates accept a
     * peer only when its version equals it exactly, so changing it makes builds with different
     * values refuse each other.
     */
    private static final String PROTOCOL = "1";
    /**
     * Created in the static initializer under maid_cute_activity:main, so every packet registered
     * below shares one id space on this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("maid_cute_activity", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    private ModNetwork() {
    }

    public static void register() {
        // Ids start at zero and each registration takes the next one, e.g. PetHeadPacket is 0,
        // ScarePacket 10 and AnimBookScreenPacket 24. Inserting a packet in the middle shifts
        // every later id, which both sides only agree on if they run the same list; PROTOCOL does
        // not change by itself to catch a mismatch.
        int id = 0;
        // Entity-id packets send the id as a VarInt, so small ids take fewer bytes, and the
        // direction Optional restricts this message to client-to-server traffic.
        CHANNEL.registerMessage(id++, PetHeadPacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new PetHeadPacket(b.readVarInt()), PetHeadPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TailBrushPacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new TailBrushPacket(b.readVarInt()), TailBrushPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MaidStatsRequestPacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new MaidStatsRequestPacket(b.readVarInt()), MaidStatsRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, HugPacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new HugPacket(b.readVarInt()), HugPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ChokePacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new ChokePacket(b.readVarInt()), ChokePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Pull-ear and pet-reaction packets name the maid by UUID instead of by network entity id.
        CHANNEL.registerMessage(id++, PullEarStartPacket.class, (m, b) -> b.writeUUID(m.maidId()), b -> new PullEarStartPacket(b.readUUID()), PullEarStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The body is empty: the encoder writes nothing and the decoder builds a fresh instance,
        // so the id alone signals the event.
        CHANNEL.registerMessage(id++, PullEarEndPacket.class, (m, b) -> {}, b -> new PullEarEndPacket(), PullEarEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PetReactionStartPacket.class, (m, b) -> b.writeUUID(m.maidId()), b -> new PetReactionStartPacket(b.readUUID()), PetReactionStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PetReactionEndPacket.class, (m, b) -> b.writeUUID(m.maidId()), b -> new PetReactionEndPacket(b.readUUID()), PetReactionEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The VarInt is written before the boolean, and the decoder reads them back in that same
        // order.
        CHANNEL.registerMessage(id++, EatTogetherChoicePacket.class, (m, b) -> { b.writeVarInt(m.maidEntityId()); b.writeBoolean(m.agree()); }, b -> new EatTogetherChoicePacket(b.readVarInt(), b.readBoolean()), EatTogetherChoicePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // This is the first client-bound registration; server-bound ones resume later with the
        // Wbhurt pair.
        CHANNEL.registerMessage(id++, ScarePacket.class, (m, b) -> { b.writeUUID(m.maidId()); b.writeVarInt(m.durationTicks()); }, b -> new ScarePacket(b.readUUID(), b.readVarInt()), ScarePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PullwbPacket.class, (m, b) -> { b.writeUUID(m.maidId()); b.writeVarInt(m.messageIndex()); }, b -> new PullwbPacket(b.readUUID(), b.readVarInt()), PullwbPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PullEarStatePacket.class, (m, b) -> b.writeBoolean(m.active()), b -> new PullEarStatePacket(b.readBoolean()), PullEarStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CirclewbPacket.class, (m, b) -> { b.writeUUID(m.maidId()); b.writeBoolean(m.active()); }, b -> new CirclewbPacket(b.readUUID(), b.readBoolean()), CirclewbPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Java evaluates arguments left to right, so the first readVarInt read is animIndex and the
        // second is durationTicks, matching the write order.
        CHANNEL.registerMessage(id++, MoreExpressionPacket.class, (m, b) -> { b.writeUUID(m.maidId()); b.writeVarInt(m.animIndex()); b.writeVarInt(m.durationTicks()); }, b -> new MoreExpressionPacket(b.readUUID(), b.readVarInt(), b.readVarInt()), MoreExpressionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, AfraidWeaponPacket.class, (m, b) -> { b.writeUUID(m.maidId()); b.writeVarInt(m.durationTicks()); }, b -> new AfraidWeaponPacket(b.readUUID(), b.readVarInt()), AfraidWeaponPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidBellStatePacket.class, (m, b) -> { b.writeVarInt(m.entityId()); b.writeBoolean(m.bowScaled()); }, b -> new MaidBellStatePacket(b.readVarInt(), b.readBoolean()), MaidBellStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FoxTotemStatePacket.class, (m, b) -> { b.writeVarInt(m.entityId()); b.writeBoolean(m.foxForm()); }, b -> new FoxTotemStatePacket(b.readVarInt(), b.readBoolean()), FoxTotemStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The sound id travels as a ResourceLocation written after the entity id.
        CHANNEL.registerMessage(id++, StopMaidSoundPacket.class, (m, b) -> { b.writeVarInt(m.entityId()); b.writeResourceLocation(m.soundId()); }, b -> new StopMaidSoundPacket(b.readVarInt(), b.readResourceLocation()), StopMaidSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, EatTogetherInvitePacket.class, (m, b) -> b.writeVarInt(m.maidEntityId()), b -> new EatTogetherInvitePacket(b.readVarInt()), EatTogetherInvitePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The four- and five-field packets use the named codec methods below instead of inline
        // lambdas.
        CHANNEL.registerMessage(id++, MaidStatsSyncPacket.class, ModNetwork::encodeMaidStats, ModNetwork::decodeMaidStats, MaidStatsSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TailPullInteractionPacket.class, ModNetwork::encodeTailInteraction, ModNetwork::decodeTailInteraction, TailPullInteractionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WbhurtStartPacket.class, (m, b) -> b.writeUUID(m.maidId()), b -> new WbhurtStartPacket(b.readUUID()), WbhurtStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WbhurtEndPacket.class, (m, b) -> b.writeUUID(m.maidId()), b -> new WbhurtEndPacket(b.readUUID()), WbhurtEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // This one uses id without incrementing because it is the last registration, so a packet
        // appended after it needs this changed to id++ first, or two classes would share id 24.
        CHANNEL.registerMessage(id, AnimBookScreenPacket.class, (m, b) -> {}, b -> new AnimBookScreenPacket(), AnimBookScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Writes the entity id, then heart, sleep and food, all as VarInts. decodeMaidStats must read
     * them in exactly this order or values land in the wrong fields.
     */
    private static void encodeMaidStats(MaidStatsSyncPacket message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.maidEntityId());
        buffer.writeVarInt(message.heart());
        buffer.writeVarInt(message.sleep());
        buffer.writeVarInt(message.food());
    }

    private static MaidStatsSyncPacket decodeMaidStats(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the four reads come back as id, heart, sleep
        // and food, matching the write order.
        return new MaidStatsSyncPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    /**
     * The fields interleave as UUID, VarInt, VarInt, UUID, VarInt, and decodeTailInteraction
     * relies on exactly that sequence.
     */
    private static void encodeTailInteraction(TailPullInteractionPacket message, FriendlyByteBuf buffer) {
        buffer.writeUUID(message.maidId());
        buffer.writeVarInt(message.animType());
        buffer.writeVarInt(message.messageIndex());
        buffer.writeUUID(message.facingPlayerId());
        buffer.writeVarInt(message.durationTicks());
    }

    private static TailPullInteractionPacket decodeTailInteraction(FriendlyByteBuf buffer) {
        // The first UUID becomes maidId and the second facingPlayerId, because the reads run left
        // to right in write order.
        return new TailPullInteractionPacket(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt());
    }

    /**
     * Sends over the client's connection to the server, so it only suits packets registered as
     * PLAY_TO_SERVER.
     */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Targets exactly one player's connection.
     */
    public static void sendToPlayer(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Delivers to every player tracking the entity, and also to the entity itself when it is a
     * player.
     */
    public static void sendToNearby(Entity entity, Object message) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
