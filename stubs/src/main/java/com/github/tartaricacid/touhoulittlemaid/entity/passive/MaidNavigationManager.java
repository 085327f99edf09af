// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.passive.MaidNavigationManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.world.entity.ai.navigation.PathNavigation;

/** A maid's two navigations: the land one (her default navigation) and the water one. */
public class MaidNavigationManager {
    private final PathNavigation basicNavigation;
    private final PathNavigation waterNavigation;

    public MaidNavigationManager(EntityMaid maid, PathNavigation basicNavigation) {
        this.basicNavigation = basicNavigation;
        this.waterNavigation = new PathNavigation(maid, maid.level());
    }

    public PathNavigation getBasicNavigation() {
        return basicNavigation;
    }

    public PathNavigation getWaterNavigation() {
        return waterNavigation;
    }
}
