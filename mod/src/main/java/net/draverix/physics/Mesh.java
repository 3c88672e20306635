package net.draverix.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;

/** Texture coordinates of a model's vertices. */
public class Mesh {
    public final List<Vector2f> uvs;
    /** Next UV that Sodium's sprite transform fills. */
    public int sodiumUVOffset;

    public Mesh(List<Vector2f> uvs) {
        this.uvs = uvs;
    }

    /** A cube: four corners on each of its six faces. */
    static Mesh cube() {
        List<Vector2f> uvs = new ArrayList<>();
        for (int face = 0; face < 6; face++) {
            uvs.add(new Vector2f(0, 0));
            uvs.add(new Vector2f(1, 0));
            uvs.add(new Vector2f(1, 1));
            uvs.add(new Vector2f(0, 1));
        }
        return new Mesh(uvs);
    }
}
