// Stand-in for Sable: a sub-level on the client, drawn at its render pose (here the logical pose).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public class ClientSubLevel extends SubLevel {
    public Pose3dc renderPose() {
        return pose;
    }

    public Pose3dc renderPose(float partialTick) {
        return pose;
    }

    /** Host side: one client tick of the sub-level. */
    public void tick() {
    }
}
