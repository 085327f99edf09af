// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoBone;

import java.util.ArrayList;
import java.util.List;

/** A model bone with its current animated rotation / position / scale and hidden flags. */
public class AnimatedGeoBone implements IBone {
    private final GeoBone geoBone;
    private final List<AnimatedGeoBone> children = new ArrayList<>();
    public float rotationX, rotationY, rotationZ;
    public float positionX, positionY, positionZ;
    public float scaleX = 1, scaleY = 1, scaleZ = 1;
    public boolean hidden;
    public boolean cubesHidden;
    public boolean childBonesHidden;

    public AnimatedGeoBone(GeoBone geoBone) {
        this.geoBone = geoBone;
        this.rotationX = geoBone.rotationX;
        this.rotationY = geoBone.rotationY;
        this.rotationZ = geoBone.rotationZ;
    }

    public GeoBone geoBone() {
        return geoBone;
    }

    public List<AnimatedGeoBone> children() {
        return children;
    }

    public AnimatedGeoBone addChild(AnimatedGeoBone child) {
        children.add(child);
        return child;
    }

    @Override
    public String getName() {
        return geoBone.name;
    }

    public float getPivotX() {
        return geoBone.pivotX;
    }

    public float getPivotY() {
        return geoBone.pivotY;
    }

    public float getPivotZ() {
        return geoBone.pivotZ;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean cubesAreHidden() {
        return cubesHidden;
    }

    public boolean childBonesAreHiddenToo() {
        return childBonesHidden;
    }

    @Override public float getRotationX() { return rotationX; }
    @Override public float getRotationY() { return rotationY; }
    @Override public float getRotationZ() { return rotationZ; }
    @Override public float getPositionX() { return positionX; }
    @Override public float getPositionY() { return positionY; }
    @Override public float getPositionZ() { return positionZ; }
    @Override public float getScaleX() { return scaleX; }
    @Override public float getScaleY() { return scaleY; }
    @Override public float getScaleZ() { return scaleZ; }

    @Override
    public void setRotation(float x, float y, float z) {
        rotationX = x;
        rotationY = y;
        rotationZ = z;
    }

    @Override
    public void setPosition(float x, float y, float z) {
        positionX = x;
        positionY = y;
        positionZ = z;
    }

    @Override
    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }
}
