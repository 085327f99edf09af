// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf (only the members this mod calls; no registry access kept).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
