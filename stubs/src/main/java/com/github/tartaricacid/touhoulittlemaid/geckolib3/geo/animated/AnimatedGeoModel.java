// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

import java.util.ArrayList;
import java.util.List;

/** A built model: its top-level bones (children hang below them). */
public class AnimatedGeoModel {
    private final List<AnimatedGeoBone> topLevelBones = new ArrayList<>();

    public List<AnimatedGeoBone> topLevelBones() {
        return topLevelBones;
    }

    /** Every bone of the model, depth first. */
    public List<AnimatedGeoBone> allBones() {
        List<AnimatedGeoBone> out = new ArrayList<>();
        for (AnimatedGeoBone bone : topLevelBones) {
            collect(bone, out);
        }
        return out;
    }

    private static void collect(AnimatedGeoBone bone, List<AnimatedGeoBone> out) {
        out.add(bone);
        for (AnimatedGeoBone child : bone.children()) {
            collect(child, out);
        }
    }
}
