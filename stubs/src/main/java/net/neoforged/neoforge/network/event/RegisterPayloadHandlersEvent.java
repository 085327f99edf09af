// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (only the members this mod calls).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Mod bus event: mods register their payloads through a registrar. */
public class RegisterPayloadHandlersEvent extends Event {
    /** version: the network protocol version of the payloads registered through this registrar. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
