/*
 * Emits water particles from the centre of one block, each tagged with a code for its outlet
 * direction. When an outlet is given, the emission point moves one block against that direction.
 * init emits a burst and, for a continuous source, update keeps emitting a fixed number per call.
 * Both refresh the shader material ID from Iris or Optifine when either is loaded.
 */
package net.draverix.physics.liquid;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public class WaterController
        implements LiquidController {
    private BlockPos pos;
    private AABB aabb;
    private boolean continuous;
    private int spawnAmount;
    private int outletCode;
    /**
     * Emission offset, set to the opposite of the outlet's step; zero in constructors without an
     * outlet.
     */
    private int sourceOffsetX;
    private int sourceOffsetY;
    private int sourceOffsetZ;

    public WaterController(BlockPos pos, int flow, boolean continuous, int spawnAmount) {
        this(pos, continuous, spawnAmount);
    }

    public WaterController(BlockPos pos, boolean continuous, int spawnAmount) {
        this.continuous = continuous;
        this.spawnAmount = spawnAmount;
        // Without an outlet the code for DOWN is used and there is no offset, so particles start
        // at the block centre.
        this.outletCode = outletCode(Direction.DOWN);
        this.pos = pos;
        this.aabb = new AABB(this.pos);
    }

    public WaterController(BlockPos pos, boolean continuous, int spawnAmount, Direction outlet) {
        this.continuous = continuous;
        this.spawnAmount = spawnAmount;
        this.outletCode = outletCode(outlet);
        // Outlet UP, with step y = 1, gives offset y = -1, so particles start at the centre of the
        // block below pos, the block whose face was clicked.
        this.sourceOffsetX = -outlet.getStepX();
        this.sourceOffsetY = -outlet.getStepY();
        this.sourceOffsetZ = -outlet.getStepZ();
        this.pos = pos;
        this.aabb = new AABB(this.pos);
    }

    @Override
    public void init(PhysicsWorld world, Liquid liquid) {
        liquid.blockPos = this.pos;
        // A source that is not continuous emits only the burst below.
        liquid.sourceAlive = this.continuous;
        // Iris takes precedence over Optifine; with neither loaded, the material ID is left as it
        // was.
        if (StarterClient.iris) {
            liquid.materialID = Iris.getMaterialID(Blocks.WATER.defaultBlockState());
        } else if (StarterClient.optifabric) {
            liquid.materialID = (short) Optifine.getMaterialID(Blocks.WATER.defaultBlockState());
        }
        // Each of spawnAmount bursts emits liquidComputeAmount * 16 particles: an amount of 4 with
        // spawnAmount 1 gives 64.
        for (int i = 0; i < this.spawnAmount; ++i) {
            this.emitFromVoxelCenter(liquid, ConfigClient.liquidComputeAmount * 16);
        }
    }

    @Override
    public void update(Liquid liquid, double deltaTime) {
        if (StarterClient.iris) {
            liquid.materialID = Iris.getMaterialID(Blocks.WATER.defaultBlockState());
        } else if (StarterClient.optifabric) {
            liquid.materialID = (short) Optifine.getMaterialID(Blocks.WATER.defaultBlockState());
        }
        if (liquid.sourceAlive) {
            // 13 particles per unit of liquidComputeAmount each update, such as 52 for an amount
            // of 4.
            this.emitFromVoxelCenter(liquid, 13 * ConfigClient.liquidComputeAmount);
        }
    }

    private void emitFromVoxelCenter(Liquid liquid, int particles) {
        // The centre of the one-block box is the block position plus 0.5 on each axis.
        double x = (this.aabb.minX + this.aabb.maxX) * .5 + this.sourceOffsetX;
        double y = (this.aabb.minY + this.aabb.maxY) * .5 + this.sourceOffsetY;
        double z = (this.aabb.minZ + this.aabb.maxZ) * .5 + this.sourceOffsetZ;
        for (int i = 0; i < particles; i++) {
            liquid.spawnParticle(x, y, z, this.outletCode);
        }
    }

    /**
     * Covers all six directions with codes 0 to 5.
     */
    private static int outletCode(Direction outlet) {
        return switch (outlet) {
            case EAST -> 0;
            case WEST -> 1;
            case UP -> 2;
            case DOWN -> 3;
            case SOUTH -> 4;
            case NORTH -> 5;
        };
    }
}
