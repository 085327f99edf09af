// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData (only the members this mod calls).
package net.minecraft.world.level.storage;

/** Game time, day time and weather of a level. */
public class LevelData {
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }
    public void setRaining(boolean v) { raining = v; }
    public void setThundering(boolean v) { thundering = v; }
}
