// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.event;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.neoforged.bus.api.Event;

/** Posted on the game bus once per maid tick (both sides). */
public class MaidTickEvent extends Event {
    private final EntityMaid maid;

    public MaidTickEvent(EntityMaid maid) {
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }
}
