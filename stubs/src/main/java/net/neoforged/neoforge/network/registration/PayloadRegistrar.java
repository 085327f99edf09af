// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (only the members this mod calls).
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps every registered payload (codec, handler, direction) in one static map keyed by the payload id. */
public class PayloadRegistrar {
    public enum Direction { TO_SERVER, TO_CLIENT, BOTH }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler, Direction direction,
                                                              String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    /**
     * Only stored in each Registration. NeoForge checks a registrar's version against the other
     * side when a connection is set up, but no code here ever compares versions.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_SERVER);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Direction.TO_CLIENT);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        if (REGISTRATIONS.containsKey(type.id())) {
            throw new IllegalStateException("Payload registered twice: " + type.id());
        }
        REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, direction, version));
        return this;
    }

    /** Every registration so far, by payload id, in registration order. */
    public static Map<ResourceLocation, Registration<?>> registrations() {
        return Collections.unmodifiableMap(REGISTRATIONS);
    }
}
