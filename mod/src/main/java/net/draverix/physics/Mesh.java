package net.draverix.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector3f;

/** Quads of a model: four vertices each, with their positions and texture coordinates. */
public class Mesh {
    public final List<Vector3f> positions;
    public final List<Vector2f> uvs;
    /** Next UV that Sodium's sprite transform fills. */
    public int sodiumUVOffset;

    public Mesh(List<Vector3f> positions, List<Vector2f> uvs) {
        this.positions = positions;
        this.uvs = uvs;
    }

    /** A unit cube around the origin: four corners on each of its six faces, counter-clockwise seen from outside. */
    static Mesh cube() {
        List<Vector3f> positions = new ArrayList<>();
        List<Vector2f> uvs = new ArrayList<>();
        // The face's normal axis, then its u and v axes (u x v is the normal; u is turned for the face on the negative side).
        for (int[] axes : new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}}) {
            for (int side = 1; side >= -1; side -= 2) {
                for (int corner = 0; corner < 4; corner++) {
                    Vector2f uv = new Vector2f(corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0);
                    positions.add(new Vector3f().setComponent(axes[0], side * 0.5f)
                            .setComponent(axes[1], side * (uv.x - 0.5f)).setComponent(axes[2], uv.y - 0.5f));
                    uvs.add(uv);
                }
            }
        }
        return new Mesh(positions, uvs);
    }
}
