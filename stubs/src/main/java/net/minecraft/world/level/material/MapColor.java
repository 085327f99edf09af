// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (only the members this mod calls).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);

    public final int id;
    public final int col;

    /**
     * Unlike Minecraft's, this constructor has no 0–63 id check and no lookup by id.
     */
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
