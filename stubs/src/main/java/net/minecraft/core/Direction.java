// Stand-in for Minecraft's net.minecraft.core.Direction (only the members this mod calls).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int stepX, stepY, stepZ, horizontalIndex;

    Direction(int x, int y, int z, int horizontalIndex) {
        this.stepX = x; this.stepY = y; this.stepZ = z; this.horizontalIndex = horizontalIndex;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /**
     * On UP or DOWN this throws with the clockwise message ("Unable to get Y-rotated facing"),
     * whereas the game's own method throws with a counter-clockwise one.
     */
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** Yaw in degrees: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (horizontalIndex & 3) * 90.0F; }

    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (i) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis {
        X, Y, Z;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL, VERTICAL;

        @Override public Iterator<Direction> iterator() {
            return (this == HORIZONTAL ? List.of(NORTH, EAST, SOUTH, WEST) : List.of(UP, DOWN)).iterator();
        }
    }
}
