// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (only the members this mod calls).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always reports the same partial tick. */
    record DefaultValue(float value) implements DeltaTracker {
        public float getGameTimeDeltaTicks() { return value; }
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        public float getRealtimeDeltaTicks() { return value; }
    }
}
