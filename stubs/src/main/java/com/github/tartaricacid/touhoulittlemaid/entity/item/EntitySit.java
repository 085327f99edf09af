// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The seat a maid rides while at a joy block; joyType names the activity (a favorability Type name). */
public class EntitySit extends Entity {
    private final String joyType;

    public EntitySit(Level level, double x, double y, double z, String joyType) {
        super(level);
        this.joyType = joyType;
        setPos(x, y, z);
    }

    public String getJoyType() {
        return joyType;
    }
}
