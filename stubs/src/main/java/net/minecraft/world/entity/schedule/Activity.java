// Stand-in for Minecraft's net.minecraft.world.entity.schedule.Activity (only the members this mod calls).
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity IDLE = new Activity("idle");
    public static final Activity WORK = new Activity("work");
    public static final Activity REST = new Activity("rest");

    private final String name;

    public Activity(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
