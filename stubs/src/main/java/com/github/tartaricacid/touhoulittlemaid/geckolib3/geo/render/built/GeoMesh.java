// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built.GeoMesh (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.render.built;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** The cubes of one bone, each as an origin corner plus its three edge vectors (bone-local units). */
public class GeoMesh {
    private record Cube(Vector3f position, Vector3f dx, Vector3f dy, Vector3f dz) {
    }

    private final List<Cube> cubes = new ArrayList<>();

    public void addCube(Vector3f position, Vector3f dx, Vector3f dy, Vector3f dz) {
        cubes.add(new Cube(new Vector3f(position), new Vector3f(dx), new Vector3f(dy), new Vector3f(dz)));
    }

    public int getCubeCount() {
        return cubes.size();
    }

    public Vector3f position(int index) {
        return new Vector3f(cubes.get(index).position());
    }

    public Vector3f dx(int index) {
        return new Vector3f(cubes.get(index).dx());
    }

    public Vector3f dy(int index) {
        return new Vector3f(cubes.get(index).dy());
    }

    public Vector3f dz(int index) {
        return new Vector3f(cubes.get(index).dz());
    }
}
