// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent (only the members this mod calls).
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

/**
 * Mod bus event the launcher posts once. Every DeferredRegister attached to the bus then puts its
 * entries into its registry (blocks first, then items, then the rest: see DeferredRegister.register).
 */
public class RegisterEvent extends Event {
}
