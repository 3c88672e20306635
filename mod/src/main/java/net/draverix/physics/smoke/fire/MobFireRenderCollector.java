/*
 * Collects the model cubes of a burning entity as fire emitters while the entity renders, then
 * hands them to the smoke domain's fire particles. Each frame starts with beginFrame, which resets
 * the per-frame entity set and snapshots the camera. Each entity then goes through begin or
 * beginIfNeeded, any number of capture calls, and finish. The entity in progress lives in a
 * thread-local Context, so capture and finish act on the last begin made on the same thread, and
 * each step does nothing while Iris or OptiFine reports a shadow pass.
 */
package net.draverix.physics.smoke.fire;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.SmokeDomain;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MobFireRenderCollector {
    /**
     * capture checks this cap on entry and again before each cube, so an entity never gets more
     * than 128 emitters.
     */
    private static final int MAX_CUBES_PER_ENTITY = 128;
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
    /**
     * Entities already begun this frame, held weakly through the WeakHashMap; every access
     * synchronizes on the set itself.
     */
    private static final Set<Entity> BEGUN_ENTITIES = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Camera snapshot for the current frame; when it is null, begin reads the main camera's
     * position instead.
     */
    private static Vec3 frameCamera;

    private MobFireRenderCollector() {
    }

    public static void beginFrame() {
        beginFrame(null);
    }

    public static void beginFrame(Vec3 cameraPosition) {
        synchronized (BEGUN_ENTITIES) {
            BEGUN_ENTITIES.clear();
        }
        frameCamera = cameraPosition == null
                ? null
                : new Vec3(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        // Drops any context left on this thread by a begin that never reached finish.
        discard();
    }

    public static boolean beginIfNeeded(Entity entity, int entityId) {
        if (isShadowPass()) {
            return false;
        }
        synchronized (BEGUN_ENTITIES) {
            // add returns false for an entity already in the set, so a second call in the same
            // frame neither begins nor replaces its context.
            if (!BEGUN_ENTITIES.add(entity)) {
                return false;
            }
        }
        begin(entity, entityId);
        return true;
    }

    public static void begin(Entity entity, int entityId) {
        if (isShadowPass()) {
            return;
        }
        // An earlier unfinished context is discarded here, so its emitters are never handed on.
        discard();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null) {
            return;
        }
        Vec3 camera = frameCamera != null
                ? frameCamera
                : minecraft.gameRenderer.mainCamera().position();
        // Cube centres farther than this from the entity are skipped. A 0.6 by 1.8 entity gives
        // 1.8 x 2.5 + 2 = 6.5, stored squared as 42.25; a 0.5 by 0.5 entity gives 3.25, raised to
        // the floor of 4, so 16.
        double maximumRange = Math.max(4.0,
                Math.max(entity.getBbWidth(), entity.getBbHeight()) * 2.5 + 2.0);
        CONTEXT.set(new Context(entityId, entity.getX(), entity.getY(),
                entity.getZ(), camera, maximumRange * maximumRange));
    }

    public static void capture(PoseStack.Pose pose, List<ModelPart.Cube> cubes) {
        Context context = CONTEXT.get();
        if (context == null || isShadowPass() || context.emitters.size() >= MAX_CUBES_PER_ENTITY) {
            return;
        }

        Matrix4f matrix = pose.pose();
        Vector3f center = new Vector3f();
        Vector3f right = new Vector3f();
        Vector3f up = new Vector3f();
        Vector3f forward = new Vector3f();
        for (ModelPart.Cube cube : cubes) {
            if (context.emitters.size() >= MAX_CUBES_PER_ENTITY) {
                break;
            }
            // Half of each extent, scaled by 1/16: a cube spanning 8 units gives 0.25. A cube with
            // any zero or negative extent is skipped.
            float width = (cube.maxX - cube.minX) / 32.0F;
            float height = (cube.maxY - cube.minY) / 32.0F;
            float depth = (cube.maxZ - cube.minZ) / 32.0F;
            if (width <= 0.0F || height <= 0.0F || depth <= 0.0F) {
                continue;
            }
            // Midpoint scaled the same way, then moved by the pose; adding the camera position
            // turns the camera-relative result into level coordinates.
            center.set((cube.minX + cube.maxX) / 32.0F,
                    (cube.minY + cube.maxY) / 32.0F,
                    (cube.minZ + cube.maxZ) / 32.0F);
            matrix.transformPosition(center);
            double worldX = center.x + context.camera.x;
            double worldY = center.y + context.camera.y;
            double worldZ = center.z + context.camera.z;
            double dx = worldX - context.entityX;
            double dy = worldY - context.entityY;
            double dz = worldZ - context.entityZ;
            if (dx * dx + dy * dy + dz * dz > context.maximumDistanceSquared) {
                continue;
            }

            // transformDirection ignores translation, so each half-extent axis is only rotated and
            // scaled by the pose.
            right.set(width, 0.0F, 0.0F);
            up.set(0.0F, height, 0.0F);
            forward.set(0.0F, 0.0F, depth);
            matrix.transformDirection(right);
            matrix.transformDirection(up);
            matrix.transformDirection(forward);
            context.emitters.add(new MobFireEmitter(worldX, worldY, worldZ,
                    right.x, right.y, right.z,
                    up.x, up.y, up.z,
                    forward.x, forward.y, forward.z));
        }
    }

    public static void finish() {
        if (isShadowPass()) {
            CONTEXT.remove();
            return;
        }
        Context context = CONTEXT.get();
        // Removed before the checks below, so a missing level or domain drops this entity's
        // emitters instead of leaving them for a later capture.
        CONTEXT.remove();
        if (context == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        SmokeDomain domain = PhysicsMod.getInstance(minecraft.level).getPhysicsWorld().getSmokeDomain();
        // The world has no smoke domain before the level's first tick.
        if (domain == null) {
            return;
        }
        domain.getFireParticles()
                .updateMobEmitters(context.entityId, context.emitters,
                        context.entityX, context.entityY, context.entityZ);
    }

    public static void discard() {
        CONTEXT.remove();
    }

    private static boolean isShadowPass() {
        // && binds tighter than ||, so either the Iris branch, meaning Iris is extending and in
        // its shadow pass, or the OptiFine branch alone makes this true.
        return StarterClient.iris && Iris.isExtending() && Iris.isShadowPass()
                || StarterClient.optifabric && Optifine.isShadowPass();
    }

    /**
     * One entity's state between begin and finish: id, position and camera fixed at begin, plus
     * the emitters that capture appends.
     */
    private static final class Context {
        private final int entityId;
        private final double entityX;
        private final double entityY;
        private final double entityZ;
        private final Vec3 camera;
        private final double maximumDistanceSquared;
        private final List<MobFireEmitter> emitters = new ArrayList<>();

        private Context(int entityId, double entityX, double entityY, double entityZ,
                Vec3 camera, double maximumDistanceSquared
        ) {
            this.entityId = entityId;
            this.entityX = entityX;
            this.entityY = entityY;
            this.entityZ = entityZ;
            this.camera = camera;
            this.maximumDistanceSquared = maximumDistanceSquared;
        }
    }
}
