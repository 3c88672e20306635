/*
 * Runs the liquid-renderer occlusion handler directly with a hand-built callback, as its injection
 * would. The level holds a 3x3 pool of still water, a walled water block beside a second fluid
 * block, and a lone water block far away. The ocean world is ticked once so that it knows where it
 * draws a surface. The handler is then expected to cancel with true only for the top face of water
 * the ocean covers, and only while ocean physics is on.
 */
package net.draverix.mixins.ocean;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No mixin runtime here: the handlers are run as their injections would run them. */
class OceanMixinsTest {
    /**
     * The callback is cancellable, as the injection's would be, so that the handler can force a
     * result. A cancelled callback yields the forced value, and null means the renderer would
     * decide as usual. The handler is static, hence the null target, and it gets the block state
     * at pos together with a float argument of 1.
     */
    private static Boolean hidden(Method handler, ClientLevel level, BlockPos pos, Direction face) throws Exception {
        CallbackInfoReturnable<Boolean> info = new CallbackInfoReturnable<>("isFaceOccludedByNeighbor", true);
        handler.invoke(null, level, pos, face, 1F, level.getBlockState(pos), info);
        return info.isCancelled() ? info.getReturnValue() : null;
    }

    @Test
    void theTopOfStillWaterIsHiddenWhereTheOceanDrawsItButNotThatOfFlowingWater() throws Exception {
        // The exact parameter list must match the injection signature, or the lookup fails.
        Method handler = MixinLiquidBlockRenderer.class.getDeclaredMethod("isFaceOccludedByNeighbor",
            BlockGetter.class, BlockPos.class, Direction.class, float.class, BlockState.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        ClientLevel level = new ClientLevel(0, 16);
        // A 3x3 still pool at y 0; its centre (1, 0, 1) is the cell whose top face should be
        // hidden.
        for (int x = 0; x < 3; x++)
            for (int z = 0; z < 3; z++) level.setBlock(new BlockPos(x, 0, z), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(10, 0, 0), Blocks.WATER.defaultBlockState(), 3);
        // A block carrying FluidState(4) beside the water at (10, 0, 0); that water cell must not
        // be hidden.
        level.setBlock(new BlockPos(11, 0, 0), new Block(Shapes.empty(), false, false, new FluidState(4), 0).defaultBlockState(), 3);
        // Stone on its other three sides leaves the fluid block as the water's only open
        // horizontal neighbour.
        for (BlockPos wall : new BlockPos[] {new BlockPos(9, 0, 0), new BlockPos(10, 0, 1), new BlockPos(10, 0, -1)})
            level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(100, 0, 0), Blocks.WATER.defaultBlockState(), 3); // beyond the ocean's range
        Minecraft.getInstance().level = level;
        // The ocean world must have ticked before the handler is asked, or it has no surface to
        // report.
        PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld().tick();

        // The global setting is saved here and restored in finally, so a failing assertion does
        // not leak it into other tests.
        boolean oceanPhysics = ConfigClient.oceanPhysics;
        try {
            ConfigClient.oceanPhysics = false;
            assertNull(hidden(handler, level, new BlockPos(1, 0, 1), Direction.UP));
            ConfigClient.oceanPhysics = true;
            assertEquals(Boolean.TRUE, hidden(handler, level, new BlockPos(1, 0, 1), Direction.UP));
            // Only the UP face is ever hidden; a side face of the same cell is left to the
            // renderer.
            assertNull(hidden(handler, level, new BlockPos(1, 0, 1), Direction.NORTH));
            assertNull(hidden(handler, level, new BlockPos(10, 0, 0), Direction.UP));
            assertNull(hidden(handler, level, new BlockPos(100, 0, 0), Direction.UP), "the ocean draws no top there");
        } finally {
            ConfigClient.oceanPhysics = oceanPhysics;
            // The per-level instance is destroyed and the client level cleared, so later tests
            // start without this ocean.
            PhysicsMod.getInstance(level).destroy();
            Minecraft.getInstance().level = null;
        }
    }
}
