// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (only the members this mod calls).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client player leaves the world (disconnect or quit). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
