// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.entity.SitEntity (only the members this mod calls).
package com.github.ysbbbbbb.kaleidoscopecookery.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The invisible seat of a chair, placed at the block centre at the given height; a rider sits on it. */
public class SitEntity extends Entity {
    public SitEntity(Level level, BlockPos pos, double yOffset) {
        super(level);
        setPos(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
    }
}
