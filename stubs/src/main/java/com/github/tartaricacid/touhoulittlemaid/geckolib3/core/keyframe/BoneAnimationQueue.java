// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe.BoneAnimationQueue (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot.BoneTopLevelSnapshot;

/**
 * One bone driven by one controller. Clip keyframes are not evaluated by this stand-in: the pose the
 * controller holds for the bone is its rest pose (rotation as modelled, no offset, scale 1).
 */
public class BoneAnimationQueue {
    public final IBone bone;
    public final BoneTopLevelSnapshot topLevelSnapshot;
    private final float restRotX, restRotY, restRotZ;

    public BoneAnimationQueue(IBone bone, float restRotX, float restRotY, float restRotZ) {
        this.bone = bone;
        this.topLevelSnapshot = new BoneTopLevelSnapshot(bone);
        this.restRotX = restRotX;
        this.restRotY = restRotY;
        this.restRotZ = restRotZ;
    }

    /** Fills the snapshot with the pose this queue holds for the bone. */
    public void updateSnapshot() {
        BoneTopLevelSnapshot s = topLevelSnapshot;
        s.rotationValueX = restRotX;
        s.rotationValueY = restRotY;
        s.rotationValueZ = restRotZ;
        s.positionOffsetX = 0;
        s.positionOffsetY = 0;
        s.positionOffsetZ = 0;
        s.scaleValueX = 1;
        s.scaleValueY = 1;
        s.scaleValueZ = 1;
    }
}
