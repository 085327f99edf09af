/*
 * Client-to-server message with no fields. It ends every ear pull the sending player owns in their
 * current level. The handler queues its work onto the server thread, walks all entities in the
 * sender's level, and calls PullearHandler.endPullear for each maid whose pull is active and whose
 * pull owner is the sender.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** c2s：结束扯耳。 */
public record PullEarEndPacket() implements CustomPacketPayload {

    public static final Type<PullEarEndPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pull_ear_end"));

    /**
     * The unit codec writes no bytes and always decodes to the same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PullEarEndPacket> STREAM_CODEC =
            StreamCodec.unit(new PullEarEndPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PullEarEndPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) ctx.player();
            ServerLevel level = (ServerLevel) sender.level();
            // Every entity in the level is scanned, so a single message can release more than one
            // maid.
            for (Entity entity : level.getEntities().getAll()) {
                if (entity instanceof EntityMaid maid
                        && PullearHandler.isPullearActive(maid)
                        && isPulledBy(maid, sender)) {
                    PullearHandler.endPullear(maid);
                }
            }
        });
    }

    /**
     * A null owner counts as not pulled by this player.
     */
    private static boolean isPulledBy(EntityMaid maid, ServerPlayer player) {
        UUID owner = PullearHandler.pullearOwner(maid);
        return owner != null && owner.equals(player.getUUID());
    }
}
