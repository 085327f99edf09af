// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.network.message;

import java.util.Locale;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: show particles of a kind around entity #entityId. */
public record SpawnParticlePackage(int entityId, Type particleType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SpawnParticlePackage> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "spawn_particle"));

    public enum Type {
        HEART
    }

    @Override
    public CustomPacketPayload.Type<SpawnParticlePackage> type() {
        return TYPE;
    }

    /** Client handler. */
    public static void handle(SpawnParticlePackage message) {
        System.out.println("[seen] particle " + message.particleType().name().toLowerCase(Locale.ROOT) + " maid#" + message.entityId());
    }
}
