/*
 * Fills a box, or a sphere, centred on a block with a regular grid of particles. init sizes the
 * grid from the configured particle size and caps the total from the configured maximum. Each
 * update walks on from a saved cursor for a bounded number of cells, so a large volume is emitted
 * across many updates. The source stays alive until the grid is used up or the cap is reached.
 */
package net.draverix.physics.liquid;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.liquid.compute.LiquidComputeConfig;
import net.minecraft.core.BlockPos;

public final class VolumeWaterController implements LiquidController {
    private final BlockPos pos;
    private final double width;
    private final double height;
    private final double depth;
    /**
     * Negative for a box; a positive value clips the grid to a sphere of this radius.
     */
    private final double radius;
    private int nx;
    private int ny;
    private int nz;
    private int emitted;
    private int limit;
    /**
     * Linear index of the next grid cell to visit, kept across updates.
     */
    private long cursor;
    private long cells;

    public VolumeWaterController(BlockPos pos, double width, double height, double depth) {
        this(pos, width, height, depth, -1.0);
    }

    public VolumeWaterController(BlockPos pos, double radius) {
        // A sphere is walked as its bounding cube, with side 2r.
        this(pos, radius * 2.0, radius * 2.0, radius * 2.0, radius);
    }

    private VolumeWaterController(BlockPos pos, double width, double height, double depth, double radius) {
        this.pos = pos.immutable();
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.radius = radius;
    }

    @Override
    public void init(PhysicsWorld world, Liquid liquid) {
        liquid.blockPos = this.pos;
        liquid.sourceAlive = true;
        // The particle size is clamped to [0.025, 0.25] before it is turned into a spacing.
        double spacing = LiquidComputeConfig.particleSpacing(Math.max(0.025f,
                Math.min(0.25f, ConfigClient.liquidComputeParticleSize)));
        // Ceiling so the cells cover the full extent, at least one per axis: width 2.0 with
        // spacing 0.3 gives ceil(6.67) = 7 cells of about 0.286 each.
        this.nx = Math.max(1, (int) Math.ceil(this.width / spacing));
        this.ny = Math.max(1, (int) Math.ceil(this.height / spacing));
        this.nz = Math.max(1, (int) Math.ceil(this.depth / spacing));
        this.cells = (long) this.nx * this.ny * this.nz;
        // Particle cap clamped to between 1 and 4,194,304.
        this.limit = Math.max(1, Math.min(4_194_304, ConfigClient.liquidComputeMaxParticles));
    }

    @Override
    public void update(Liquid liquid, double delta) {
        // The budget is decremented in the loop test before the sphere check, so cells skipped
        // outside the sphere also use it.
        int budget = 8_192;
        while (this.cursor < this.cells && this.emitted < this.limit && budget-- > 0) {
            long index = this.cursor++;
            // The index unpacks with x fastest, then z, then y, and each value is a cell centre
            // shifted so the volume is centred on 0: with nx = nz = 4, index 21 gives x cell 1, z
            // cell 1, y cell 1.
            double x = ((index % this.nx) + .5) * this.width / this.nx - this.width * .5;
            double z = (((index / this.nx) % this.nz) + .5) * this.depth / this.nz - this.depth * .5;
            double y = ((index / ((long) this.nx * this.nz)) + .5) * this.height / this.ny - this.height * .5;
            // Cells outside the sphere are skipped, but the cursor has already moved past them.
            if (this.radius > 0.0 && x * x + y * y + z * z > this.radius * this.radius) {
                continue;
            }
            liquid.spawnParticle(this.pos.getX() + .5 + x, this.pos.getY() + .5 + y,
                    this.pos.getZ() + .5 + z,
                    6);
            this.emitted++;
        }
        // Alive only while unvisited cells remain and the cap is not yet hit.
        liquid.sourceAlive = this.cursor < this.cells && this.emitted < this.limit;
    }
}
