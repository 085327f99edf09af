// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.PlayState (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core;

public enum PlayState {
    CONTINUE,
    STOP
}
