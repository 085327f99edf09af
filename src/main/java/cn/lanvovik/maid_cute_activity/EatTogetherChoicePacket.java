/*
 * Carries a player's yes-or-no answer to an eat-together invitation from client to server and
 * passes it to EatTogetherHandler.onInviteChoice. The codec writes only the maid's network entity
 * id and the flag. On arrival, handle moves the work onto the main thread. There it looks the id
 * up in the sender's own level and drops the packet if the sender is not a ServerPlayer or the
 * entity is not an EntityMaid.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S：玩家在一起吃饭邀请界面里的选择（同意 / 拒绝）。 */
public record EatTogetherChoicePacket(int maidEntityId, boolean agree) implements CustomPacketPayload {

    /**
     * The payload is matched to its codec and handler by this id,
     * maid_cute_activity:eat_together_choice.
     */
    public static final Type<EatTogetherChoicePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "eat_together_choice"));

    /**
     * Written order: entity id as a VarInt, then the boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EatTogetherChoicePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, EatTogetherChoicePacket::maidEntityId,
                    ByteBufCodecs.BOOL, EatTogetherChoicePacket::agree,
                    EatTogetherChoicePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(EatTogetherChoicePacket packet, IPayloadContext context) {
        // enqueueWork runs the lambda on the main server thread, so the entity lookup and the
        // handler call do not race the game loop that owns the level.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.level();
            // The id is resolved in the sender's level; an unknown id drops the choice.
            Entity entity = level.getEntity(packet.maidEntityId());
            if (!(entity instanceof EntityMaid maid)) return;
            EatTogetherHandler.onInviteChoice(player, maid, packet.agree());
        });
    }
}
