// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (only the members this mod calls).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus (the real net.neoforged.bus). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
