// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (only the members this mod calls).
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's view of a level: here it shows the same entities, blocks and time as the server level it mirrors. */
public class ClientLevel extends Level {
    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entitiesById.values();
    }
}
