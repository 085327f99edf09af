// Stand-in for Minecraft's net.minecraft.network.VarInt (only the members this mod's stand-ins call).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** 7 bits per byte, high bit = more bytes follow. */
public final class VarInt {
    private VarInt() {}

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new RuntimeException("VarInt too big");
    }
}
