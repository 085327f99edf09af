// Stand-in for Minecraft's net.minecraft.client.player.Input (only the members this mod calls).
package net.minecraft.client.player;

/** The movement keys a player holds this tick; a plain Input has nothing pressed. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
    }
}
