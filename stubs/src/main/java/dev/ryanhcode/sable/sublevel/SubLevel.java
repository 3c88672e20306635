// Stand-in for Sable: a sub-level, whose blocks live in a plot of chunks of the level and are shown at its pose.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class SubLevel {
    private final UUID id = UUID.randomUUID();
    private final LevelPlot plot = new LevelPlot();
    protected Pose3d pose = new Pose3d(new Vector3d(), new Quaterniond(), new Vector3d(1, 1, 1));
    private boolean removed;

    public UUID getUniqueId() {
        return id;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** Host side: moves the sub-level. */
    public void setPose(Pose3d pose) {
        this.pose = pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Host side. */
    public void remove() {
        removed = true;
    }

    /** Host side: whether the plot holds this loaded chunk. */
    public boolean holdsChunk(int chunkX, int chunkZ) {
        for (PlotChunkHolder holder : plot.getLoadedChunks())
            if (holder.getPos().x == chunkX && holder.getPos().z == chunkZ) return true;
        return false;
    }

    /** Global bounds of the plot's blocks at the logical pose. */
    public BoundingBox3dc boundingBox() {
        // Each loaded chunk's block bounds are widened by one on the max side to reach the far
        // faces, and their eight corners are placed at the logical pose. With no blocks, min stays
        // at Double.MAX_VALUE and max at its negation.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            BoundingBox3ic box = holder.getBoundingBox();
            if (box == null) continue;
            int bx = holder.getPos().getMinBlockX(), bz = holder.getPos().getMinBlockZ();
            for (int corner = 0; corner < 8; corner++) {
                Vector3d p = pose.transformPosition(new Vector3d(bx + ((corner & 1) == 0 ? box.minX() : box.maxX() + 1),
                        (corner & 2) == 0 ? box.minY() : box.maxY() + 1, bz + ((corner & 4) == 0 ? box.minZ() : box.maxZ() + 1)));
                b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y); b[2] = Math.min(b[2], p.z);
                b[3] = Math.max(b[3], p.x); b[4] = Math.max(b[4], p.y); b[5] = Math.max(b[5], p.z);
            }
        }
        return new BoundingBox3dc() {
            public double minX() { return b[0]; }
            public double minY() { return b[1]; }
            public double minZ() { return b[2]; }
            public double maxX() { return b[3]; }
            public double maxY() { return b[4]; }
            public double maxZ() { return b[5]; }
        };
    }
}
