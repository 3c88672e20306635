/*
 * Checks that a physics fragment collides with a block of a Sable sub-level at the world position
 * the sub-level's pose gives that block. It also checks that the fragment follows the block when
 * the pose moves, and falls once the block is removed and blockUpdate is called. The static sable
 * flag, the level's sub-level container and the level's PhysicsMod instance are set up here and
 * reset at the end.
 */
package net.draverix.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;

class SableSubLevelPhysicsTest {
    @Test
    @EnabledOnOs(architectures = "amd64")
    void aSubLevelBlockNeedsPhysXNativesAndHoldsAFragmentWhereverItsPoseTakesIt() {
        // The flag is static, so the last lines set it back to false for other tests.
        StarterClient.sable = true;
        ClientLevel level = new ClientLevel(0, 128);
        // The sub-level's block lives in its plot chunk (100, 100); its pose shows it at (1, 20, 1).
        BlockPos plotBlock = new BlockPos(1601, 64, 1601);
        level.setBlock(plotBlock, Blocks.STONE.defaultBlockState(), 3);
        ClientSubLevel subLevel = new ClientSubLevel();
        // Chunk (100, 100) covers x and z 1600 to 1615, so the plot block at 1601 lies in this one
        // loaded chunk.
        subLevel.getPlot().getLoadedChunks().add(new PlotChunkHolder(level, new ChunkPos(100, 100)));
        // The translation is added to plot coordinates, for example 1601 - 1600 = 1 and 64 - 44 =
        // 20, so the stone spans y 20 to 21 in the world; the rotation is the identity and the
        // scale is one.
        subLevel.setPose(new Pose3d(new Vector3d(-1600, -44, -1600), new Quaterniond(), new Vector3d(1, 1, 1)));
        ClientSubLevelContainer container = new ClientSubLevelContainer();
        container.add(subLevel);
        SubLevelContainer.setContainer(level, container);

        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        PhysicsEntity fragment = new PhysicsEntity(PhysicsEntity.Type.PARTICLE, null);
        fragment.scale = 0.1f;
        // Starts over the block's centre at x and z 1.5, one block above its top at y 21.
        fragment.getTransformation().translation(1.5, 22, 1.5);
        world.addBlockParticle(fragment);
        for (int tick = 0; tick < 40; tick++) world.tick();
        // A fragment of scale 0.1 rests with its centre half its size above the top: 21 + 0.05 =
        // 21.05.
        assertEquals(21.05, fragment.getTransformation().m31(), 0.02, "rests on the sub-level's block");

        // Moving the pose ten blocks down (64 - 54 = 10) puts the top at 11, so the resting height
        // becomes 11.05.
        subLevel.setPose(new Pose3d(new Vector3d(-1600, -54, -1600), new Quaterniond(), new Vector3d(1, 1, 1)));
        for (int tick = 0; tick < 100; tick++) world.tick();
        assertEquals(11.05, fragment.getTransformation().m31(), 0.02, "the block moved down with the pose");

        level.setBlock(plotBlock, Blocks.AIR.defaultBlockState(), 3);
        // The update is given the plot position, where the block is stored, not its posed position
        // at (1, 10, 1).
        world.blockUpdate(plotBlock);
        for (int tick = 0; tick < 10; tick++) world.tick();
        // Below 10 means the fragment has dropped past the removed block's former top at 11.
        assertTrue(fragment.getTransformation().m31() < 10, "the collider is rebuilt without the block");
        PhysicsMod.getInstance(level).destroy();
        StarterClient.sable = false;
    }
}
