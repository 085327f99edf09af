// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot.BoneTopLevelSnapshot (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone;

/** The values a controller computed for one bone this tick; commit() writes them into the bone. */
public class BoneTopLevelSnapshot {
    public IBone bone;
    public float rotationValueX, rotationValueY, rotationValueZ;
    public float positionOffsetX, positionOffsetY, positionOffsetZ;
    public float scaleValueX = 1, scaleValueY = 1, scaleValueZ = 1;

    public BoneTopLevelSnapshot(IBone bone) {
        this.bone = bone;
    }

    public void commit() {
        if (bone == null) {
            return;
        }
        bone.setRotation(rotationValueX, rotationValueY, rotationValueZ);
        bone.setPosition(positionOffsetX, positionOffsetY, positionOffsetZ);
        bone.setScale(scaleValueX, scaleValueY, scaleValueZ);
    }
}
