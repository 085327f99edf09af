// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs (only the members this mod calls).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.VarInt;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /**
     * There is no length cap here, while the game's STRING_UTF8 rejects strings longer than 32767
     * characters.
     */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, s) -> {
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                VarInt.write(buf, bytes.length);
                buf.writeBytes(bytes);
            },
            buf -> {
                byte[] bytes = new byte[VarInt.read(buf)];
                buf.readBytes(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            });
}
