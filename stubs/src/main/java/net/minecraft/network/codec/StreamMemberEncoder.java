// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder (only the members this mod calls).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
