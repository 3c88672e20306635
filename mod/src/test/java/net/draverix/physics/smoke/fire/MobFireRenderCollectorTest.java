package net.draverix.physics.smoke.fire;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MobFireRenderCollectorTest {
    @Test
    void capturedCubesOfABurningEntityEmitFire() {
        ClientLevel level = new ClientLevel(0, 16);
        level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        Minecraft.getInstance().level = level;
        Vec3 camera = new Vec3(0, 2, -5);
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(camera);
        PhysicsMod mod = PhysicsMod.getInstance(level);
        mod.getPhysicsWorld().tick();

        Entity zombie = new Entity(0.6F, 1.95F);
        zombie.setPos(0.5, 1, 0.5);
        PoseStack poses = new PoseStack();
        poses.translate((float) (zombie.getX() - camera.x), (float) (zombie.getY() - camera.y), (float) (zombie.getZ() - camera.z));
        MobFireRenderCollector.beginFrame(camera);
        assertTrue(MobFireRenderCollector.beginIfNeeded(zombie, 7));
        assertFalse(MobFireRenderCollector.beginIfNeeded(zombie, 7), "once per frame");
        MobFireRenderCollector.capture(poses.last(), List.of(new ModelPart.Cube(-4, 0, -2, 4, 24, 2), new ModelPart.Cube(0, 0, 0, 0, 8, 8)));
        MobFireRenderCollector.finish();
        for (int i = 0; i < 5; i++) mod.getPhysicsWorld().tick();

        FireParticleSimulation fire = mod.getPhysicsWorld().getSmokeDomain().getFireParticles();
        FireParticlePool flames = fire.pool(FireParticleType.FLAMES);
        assertTrue(flames.size > 0);
        for (int i = 0; i < flames.size; i++) {
            assertNotEquals(0, flames.flags[i] & 8, "mob fire");
            assertEquals(0.5, flames.x[i], 1);
        }
        mod.destroy();
        Minecraft.getInstance().level = null;
    }
}
