package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.draverix.config.ConfigBlocks;
import net.draverix.config.ConfigClient;
import net.draverix.physics.DynamicsWorld;
import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxRigidDynamic;
import physx.physics.PxRigidStatic;

class MixinParticleEngineTest {
    private final ClientLevel level = new ClientLevel(0, 64);
    private final BlockPos stone = new BlockPos(0, 10, 0);

    /** No mixin runtime here: the mixin's shadows are set as the target would hold them. */
    private MixinParticleEngine engine() throws Exception {
        MixinParticleEngine engine = new MixinParticleEngine();
        for (String[] field : new String[][] {{"level", null}, {"random", null}}) {
            Field f = MixinParticleEngine.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(engine, field[0].equals("level") ? level : RandomSource.create());
        }
        return engine;
    }

    @AfterEach
    void forget() {
        ConfigBlocks.customizedBlocks.clear();
        ConfigClient.minecraftBlockBreakParticles = true;
        PhysicsMod.getInstance(level).destroy();
    }

    @Test
    @EnabledOnOs(architectures = "amd64")
    void aCrackFragmentNeedsPhysXNativesAndFallsOntoAStaticBox() throws Exception {
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 3));
        CallbackInfo info = new CallbackInfo("crack", true);
        engine().crack(stone, Direction.UP, info);
        assertTrue(info.isCancelled());

        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        // A floor whose top is at y 6 (the world offset is the 16-block cell of the fragment: 0, 0, 0).
        PxTransform pose = new PxTransform(new PxVec3(0.5f, 5.5f, 0.5f), new PxQuat(0, 0, 0, 1));
        PxRigidStatic floor = DynamicsWorld.getPhysics().createRigidStatic(pose);
        floor.attachShape(DynamicsWorld.createShape(new PxBoxGeometry(8, 0.5f, 8)));
        world.getDynamicsWorld().addActor(floor);

        world.tick();
        PhysicsEntity fragment = (PhysicsEntity) world.getBodies().iterator().next();
        assertInstanceOf(PxRigidDynamic.class, fragment.getRigidBody());
        double start = fragment.getTransformation().m31();
        assertTrue(start > 11, "spawned just above the cracked face: " + start);
        for (int tick = 0; tick < 100; tick++) world.tick();
        double y = fragment.getTransformation().m31();
        assertEquals(6 + fragment.scale / 2, y, 0.02, "rests on the floor");
        assertEquals(y, fragment.getOldTransformation().m31(), 1e-3, "at rest");
    }

    @Test
    void destroyCancelsVanillaParticlesForParticleBlocksOrWhenTheyAreOff() throws Exception {
        CallbackInfo info = new CallbackInfo("destroy", true);
        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.OFF, 10, 0, 1, null));
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertFalse(info.isCancelled());

        ConfigBlocks.customizedBlocks.put("minecraft:stone", new BlockSetting(BlockPhysicsType.PARTICLES, 10, 0, 1, null));
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertTrue(info.isCancelled());

        ConfigBlocks.customizedBlocks.clear();
        ConfigClient.minecraftBlockBreakParticles = false;
        info = new CallbackInfo("destroy", true);
        engine().destroyParticles(stone, Blocks.STONE.defaultBlockState(), info);
        assertTrue(info.isCancelled());
    }

    @Test
    void crackKeepsTheVanillaParticleWhenOffOrOutOfRangeAndDropsItForAnEmptyShape() throws Exception {
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 40));
        CallbackInfo info = new CallbackInfo("crack", true);
        engine().crack(stone, Direction.UP, info);
        assertFalse(info.isCancelled(), "out of range");

        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(new Vec3(0, 12, 3));
        ConfigClient.crackPhysicsParticles = false;
        engine().crack(stone, Direction.UP, info);
        ConfigClient.crackPhysicsParticles = true;
        assertFalse(info.isCancelled(), "crack physics off");

        BlockPos fire = stone.above();
        level.setBlock(fire, Blocks.FIRE.defaultBlockState(), 3);
        engine().crack(fire, Direction.UP, info);
        assertTrue(info.isCancelled(), "no shape to place a fragment on");
        PhysicsWorld world = PhysicsMod.getInstance(level).getPhysicsWorld();
        world.tick();
        assertFalse(world.getBodies().iterator().hasNext(), "no fragment made");
    }
}
