// Stand-in for ButcherCraft's com.lance5057.butchercraft.workstations.hook.MeatHookBlock (this mod matches it by class name only).
package com.lance5057.butchercraft.workstations.hook;

import net.minecraft.world.level.block.Block;

/** The meat hook block: a plain one-block hook (no dummy segments). */
public class MeatHookBlock extends Block {
    public MeatHookBlock() {
        super(Properties.of());
    }
}
