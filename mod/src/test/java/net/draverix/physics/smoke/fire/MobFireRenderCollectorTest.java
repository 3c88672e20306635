/*
 * Drives burning entities through the entity-rendering mixin handlers by hand, in the order the
 * injections would call them. For each entity, draw extracts a render state, keeps the entity on
 * that state, and draws a two-cube model part at the entity's place between the model renderer's
 * begin and finish handlers. MobFireRenderCollector.beginFrame opens each frame, and the physics
 * world's tick follows the draws. The test then checks that flames exist and that every one
 * carries the mob-fire bit and sits on the burning entity rather than the cold one.
 */
package net.draverix.physics.smoke.fire;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import net.draverix.minecraft.EntityRenderStateExtension;
import net.draverix.mixins.fire.MixinEntityRenderer;
import net.draverix.mixins.fire.MixinModelFeatureRenderer;
import net.draverix.mixins.fire.MixinModelPart;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Burning entities drawn through the entity-rendering hooks. No mixin runtime: the handlers are run as the injections would run them. */
class MobFireRenderCollectorTest {
    /**
     * This camera position is passed to beginFrame and subtracted from each entity's position, so
     * the model is drawn camera-relative.
     */
    private static final Vec3 CAMERA = new Vec3(0, 2, -5);

    /** A render state as MixinEntityRenderState leaves it. */
    private static class State extends EntityRenderState implements EntityRenderStateExtension {
        /**
         * Holds the entity that the keepEntity handler stores, in the place MixinEntityRenderState
         * would keep it.
         */
        private Entity entity;

        @Override
        public Entity physicsmod$getEntity() {
            return entity;
        }

        @Override
        public void physicsmod$setEntity(Entity entity) {
            this.entity = entity;
        }
    }

    private static void call(Object mixin, String name, Object... args) throws Exception {
        // The first declared method with the name is taken, so overloads with the same name are
        // not told apart, and an exception thrown inside arrives wrapped in
        // InvocationTargetException.
        Method method = Arrays.stream(mixin.getClass().getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        method.invoke(mixin, args);
    }

    /** The entity's state is extracted, then its model (one part of two cubes) is drawn at the entity's place. */
    private static void draw(Entity entity) throws Exception {
        State state = new State();
        // An anonymous subclass of EntityRenderer fills the state from the entity, as the game's
        // renderer would before the hooks run.
        new EntityRenderer<Entity, State>() {}.extractRenderState(entity, state, 0);
        call(new MixinEntityRenderer(), "physicsmod$keepEntity", entity, state, 0F, null);
        MixinModelPart part = new MixinModelPart();
        // The cubes field is set by reflection so that the part has geometry without a model being
        // baked.
        Field cubes = MixinModelPart.class.getDeclaredField("cubes");
        cubes.setAccessible(true);
        cubes.set(part, List.of(new ModelPart.Cube(-4, 0, -2, 4, 24, 2), new ModelPart.Cube(0, 0, 0, 0, 8, 8)));
        PoseStack poses = new PoseStack();
        // The pose is translated by the entity's position minus the camera's: for the zombie,
        // (0.5, 1, 0.5) minus (0, 2, -5) gives (0.5, -1, 5.5).
        poses.translate((float) (entity.getX() - CAMERA.x), (float) (entity.getY() - CAMERA.y), (float) (entity.getZ() - CAMERA.z));

        MixinModelFeatureRenderer models = new MixinModelFeatureRenderer();
        // Begin receives the submit that carries the state, the part's capture then runs with the
        // current pose, and finish closes that model, in the order a draw reaches them.
        call(models, "physicsmod$beginMobFire", null, new SubmitNodeStorage.ModelSubmit<>(state));
        call(part, "physicsmod$captureMobFire", poses.last(), null, 0, 0, 0, null);
        call(models, "physicsmod$finishMobFire", (Object) null);
    }

    @Test
    void aBurningEntityDrawnGivesMobFireAfterATick() throws Exception {
        ClientLevel level = new ClientLevel(0, 16);
        level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        // The level is set on Minecraft as well as handed to PhysicsMod, and it is cleared again
        // in the finally block.
        Minecraft.getInstance().level = level;
        PhysicsMod mod = PhysicsMod.getInstance(level);
        // The burning entity is a 0.6 by 1.95 box standing on the stone at x 0.5 with 100 fire
        // ticks left, and the cold one is the same size 6 blocks away with no fire.
        Entity zombie = new Entity(0.6F, 1.95F);
        zombie.setPos(0.5, 1, 0.5);
        zombie.setRemainingFireTicks(100);
        Entity cold = new Entity(0.6F, 1.95F);
        cold.setPos(6.5, 1, 0.5);
        try {
            for (int frame = 0; frame < 2; frame++) {
                // The first frame comes before the level's first tick, when the world has no smoke domain yet.
                MobFireRenderCollector.beginFrame(CAMERA);
                draw(zombie);
                draw(cold);
                // Each frame's draws come before the tick that follows them.
                mod.getPhysicsWorld().tick();
            }
            // Five more ticks run with no drawing, and flames are still expected afterwards.
            for (int i = 0; i < 5; i++) mod.getPhysicsWorld().tick();

            FireParticlePool flames = mod.getPhysicsWorld().getSmokeDomain().getFireParticles().pool(FireParticleType.FLAMES);
            assertTrue(flames.size > 0);
            for (int i = 0; i < flames.size; i++) {
                assertNotEquals(0, flames.flags[i] & 8, "mob fire");
                // A tolerance of 1 around x 0.5 allows -0.5 to 1.5, which takes in the zombie's
                // box but leaves out the cold entity at 6.5.
                assertEquals(0.5, flames.x[i], 1, "on the burning entity only");
            }
        } finally {
            // The mod instance is destroyed and the level cleared so that later tests start
            // without this level's state.
            mod.destroy();
            Minecraft.getInstance().level = null;
        }
    }
}
