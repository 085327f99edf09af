// Stand-in for Touhou Little Maid's per-maid config switches (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

/** A maid's own switches: may she open doors / fence gates on her way. Both on by default. */
public class MaidConfigManager {
    private boolean openDoor = true;
    private boolean openFenceGate = true;

    public boolean isOpenDoor() {
        return openDoor;
    }

    public boolean isOpenFenceGate() {
        return openFenceGate;
    }
}
