// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (only the members this mod calls).
package net.minecraft.client.model.geom;

/** A model piece's offset and rotation (radians). */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
}
