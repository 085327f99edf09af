// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor;

/** A bone the animation processor drives: name, rotation, position, scale. */
public interface IBone {
    String getName();

    float getRotationX();

    float getRotationY();

    float getRotationZ();

    float getPositionX();

    float getPositionY();

    float getPositionZ();

    float getScaleX();

    float getScaleY();

    float getScaleZ();

    void setRotation(float x, float y, float z);

    void setPosition(float x, float y, float z);

    void setScale(float x, float y, float z);
}
