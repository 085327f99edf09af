// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (only the members this mod calls).
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Client setup on the mod bus. One thread plays every side here, so queued work runs at once. */
public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
