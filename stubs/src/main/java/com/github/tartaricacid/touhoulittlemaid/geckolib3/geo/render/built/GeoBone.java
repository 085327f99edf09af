// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoBone (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built;

/** The static (model file) part of a bone: name, pivot, rest rotation and its cubes. */
public class GeoBone {
    public final String name;
    public float pivotX, pivotY, pivotZ;
    public float rotationX, rotationY, rotationZ;
    private final GeoMesh cubes = new GeoMesh();

    public GeoBone(String name) {
        this.name = name;
    }

    public GeoMesh cubes() {
        return cubes;
    }
}
