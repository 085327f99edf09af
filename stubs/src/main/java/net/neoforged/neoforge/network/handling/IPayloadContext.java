// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (only the members this mod calls).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is given: the player on the receiving side and a way to run work there. */
public interface IPayloadContext {
    /** To the server: the ServerPlayer that sent it. To the client: the client's own player. */
    Player player();

    /** One thread plays both sides here, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
