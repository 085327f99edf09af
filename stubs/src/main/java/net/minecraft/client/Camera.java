// Stand-in for Minecraft's net.minecraft.client.Camera (only the members this mod calls).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Sits at the eyes of the client's camera entity. */
public class Camera {
    public Entity getEntity() {
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 getPosition() {
        Entity e = getEntity();
        return e == null ? Vec3.ZERO : e.getEyePosition(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }
}
