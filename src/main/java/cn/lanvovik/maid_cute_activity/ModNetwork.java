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
     * Both sides must report this exact string, or the connection is refused. Bump it whenever any
     * packet's id, field list or field order changes, because old and new peers would otherwise
     * misread each other's bytes.
     */
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("maid_cute_activity", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    private ModNetwork() {
    }

    /**
     * Ids come from registration order: 0 for PetHeadPacket up to 24 for AnimBookScreenPacket.
     * Both sides must run this in the same order. Add new packets only at the end; inserting or
     * reordering shifts every later id. Each packet is tied to one direction, and Forge rejects it
     * if it arrives the other way.
     */
    public static void register() {
        int id = 0;
        CHANNEL.registerMessage(id++, PetHeadPacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new PetHeadPacket(b.m_130242_()), PetHeadPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TailBrushPacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new TailBrushPacket(b.m_130242_()), TailBrushPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MaidStatsRequestPacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new MaidStatsRequestPacket(b.m_130242_()), MaidStatsRequestPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, HugPacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new HugPacket(b.m_130242_()), HugPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ChokePacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new ChokePacket(b.m_130242_()), ChokePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PullEarStartPacket.class, (m, b) -> b.m_130077_(m.maidId()), b -> new PullEarStartPacket(b.m_130259_()), PullEarStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // No payload: the encoder writes nothing and the decoder builds a fresh instance.
        CHANNEL.registerMessage(id++, PullEarEndPacket.class, (m, b) -> {}, b -> new PullEarEndPacket(), PullEarEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PetReactionStartPacket.class, (m, b) -> b.m_130077_(m.maidId()), b -> new PetReactionStartPacket(b.m_130259_()), PetReactionStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PetReactionEndPacket.class, (m, b) -> b.m_130077_(m.maidId()), b -> new PetReactionEndPacket(b.m_130259_()), PetReactionEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The decoder must read in the same order the encoder wrote: the id first, then the
        // boolean.
        CHANNEL.registerMessage(id++, EatTogetherChoicePacket.class, (m, b) -> { b.m_130130_(m.maidEntityId()); b.writeBoolean(m.agree()); }, b -> new EatTogetherChoicePacket(b.m_130242_(), b.readBoolean()), EatTogetherChoicePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ScarePacket.class, (m, b) -> { b.m_130077_(m.maidId()); b.m_130130_(m.durationTicks()); }, b -> new ScarePacket(b.m_130259_(), b.m_130242_()), ScarePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PullwbPacket.class, (m, b) -> { b.m_130077_(m.maidId()); b.m_130130_(m.messageIndex()); }, b -> new PullwbPacket(b.m_130259_(), b.m_130242_()), PullwbPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, PullEarStatePacket.class, (m, b) -> b.writeBoolean(m.active()), b -> new PullEarStatePacket(b.readBoolean()), PullEarStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CirclewbPacket.class, (m, b) -> { b.m_130077_(m.maidId()); b.writeBoolean(m.active()); }, b -> new CirclewbPacket(b.m_130259_(), b.readBoolean()), CirclewbPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Java evaluates arguments left to right, so the first m_130242_ read is animIndex and the
        // second is durationTicks, matching the write order.
        CHANNEL.registerMessage(id++, MoreExpressionPacket.class, (m, b) -> { b.m_130077_(m.maidId()); b.m_130130_(m.animIndex()); b.m_130130_(m.durationTicks()); }, b -> new MoreExpressionPacket(b.m_130259_(), b.m_130242_(), b.m_130242_()), MoreExpressionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, AfraidWeaponPacket.class, (m, b) -> { b.m_130077_(m.maidId()); b.m_130130_(m.durationTicks()); }, b -> new AfraidWeaponPacket(b.m_130259_(), b.m_130242_()), AfraidWeaponPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidBellStatePacket.class, (m, b) -> { b.m_130130_(m.entityId()); b.writeBoolean(m.bowScaled()); }, b -> new MaidBellStatePacket(b.m_130242_(), b.readBoolean()), MaidBellStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, FoxTotemStatePacket.class, (m, b) -> { b.m_130130_(m.entityId()); b.writeBoolean(m.foxForm()); }, b -> new FoxTotemStatePacket(b.m_130242_(), b.readBoolean()), FoxTotemStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StopMaidSoundPacket.class, (m, b) -> { b.m_130130_(m.entityId()); b.m_130085_(m.soundId()); }, b -> new StopMaidSoundPacket(b.m_130242_(), b.m_130281_()), StopMaidSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, EatTogetherInvitePacket.class, (m, b) -> b.m_130130_(m.maidEntityId()), b -> new EatTogetherInvitePacket(b.m_130242_()), EatTogetherInvitePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidStatsSyncPacket.class, ModNetwork::encodeMaidStats, ModNetwork::decodeMaidStats, MaidStatsSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TailPullInteractionPacket.class, ModNetwork::encodeTailInteraction, ModNetwork::decodeTailInteraction, TailPullInteractionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WbhurtStartPacket.class, (m, b) -> b.m_130077_(m.maidId()), b -> new WbhurtStartPacket(b.m_130259_()), WbhurtStartPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WbhurtEndPacket.class, (m, b) -> b.m_130077_(m.maidId()), b -> new WbhurtEndPacket(b.m_130259_()), WbhurtEndPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // This uses id without incrementing it. A packet added after this one must change this to
        // id++, or it would reuse 24.
        CHANNEL.registerMessage(id, AnimBookScreenPacket.class, (m, b) -> {}, b -> new AnimBookScreenPacket(), AnimBookScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Written order: entity id, heart, sleep, food. decodeMaidStats depends on it.
     */
    private static void encodeMaidStats(MaidStatsSyncPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.maidEntityId());
        buffer.m_130130_(message.heart());
        buffer.m_130130_(message.sleep());
        buffer.m_130130_(message.food());
    }

    private static MaidStatsSyncPacket decodeMaidStats(FriendlyByteBuf buffer) {
        // Four reads in one argument list fill the constructor left to right, in the same order as
        // encodeMaidStats.
        return new MaidStatsSyncPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    /**
     * Two UUID fields are interleaved with three ints: maidId is first and facingPlayerId is
     * fourth. decodeTailInteraction mirrors this exact sequence.
     */
    private static void encodeTailInteraction(TailPullInteractionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.maidId());
        buffer.m_130130_(message.animType());
        buffer.m_130130_(message.messageIndex());
        buffer.m_130077_(message.facingPlayerId());
        buffer.m_130130_(message.durationTicks());
    }

    private static TailPullInteractionPacket decodeTailInteraction(FriendlyByteBuf buffer) {
        return new TailPullInteractionPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_());
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(ServerPlayer player, Object message) {
        // Sends to this one player's connection only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToNearby(Entity entity, Object message) {
        // Reaches every player tracking the entity, plus the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
