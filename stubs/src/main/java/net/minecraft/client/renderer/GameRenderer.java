// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (only the members this mod calls).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private boolean renderHand = true;

    public Camera getMainCamera() { return mainCamera; }

    public void setRenderHand(boolean renderHand) { this.renderHand = renderHand; }
}
