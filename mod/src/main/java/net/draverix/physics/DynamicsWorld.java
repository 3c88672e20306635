package net.draverix.physics;

import de.fabmax.physxjni.Loader;

import org.joml.Vector3f;

import physx.PxTopLevelFunctions;
import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxDefaultErrorCallback;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.common.PxVec3;
import physx.geometry.PxGeometry;
import physx.physics.PxActor;
import physx.physics.PxFilterData;
import physx.physics.PxMaterial;
import physx.physics.PxPhysics;
import physx.physics.PxScene;
import physx.physics.PxSceneDesc;
import physx.physics.PxShape;

/**
 * Gravity and time step of a physics world, and its PhysX scene. The scene is made when the first
 * actor is added, so a world without bodies needs no PhysX natives.
 */
public class DynamicsWorld {
    private static PxPhysics physics;
    private static PxMaterial material;
    private static PxDefaultCpuDispatcher dispatcher;

    private final Vector3f gravity = new Vector3f(0, -9.81f, 0);
    private PxScene scene;

    public Vector3f getGravity() {
        return gravity;
    }

    /** One client tick. */
    public float getFixedTimeStep() {
        return 1 / 20f;
    }

    /** The PhysX instance all worlds share, made on first use. */
    public static synchronized PxPhysics getPhysics() {
        if (physics == null) {
            Loader.load();
            int version = PxTopLevelFunctions.getPHYSICS_VERSION();
            PxFoundation foundation = PxTopLevelFunctions.CreateFoundation(version, new PxDefaultAllocator(), new PxDefaultErrorCallback());
            physics = PxTopLevelFunctions.CreatePhysics(version, foundation, new PxTolerancesScale());
            material = physics.createMaterial(0.6f, 0.5f, 0.2f);
            // No worker threads: the step runs on the thread that ticks the world.
            dispatcher = PxTopLevelFunctions.DefaultCpuDispatcherCreate(0);
        }
        return physics;
    }

    public static PxMaterial getMaterial() {
        getPhysics();
        return material;
    }

    /** A shape of the shared material that collides with every other. */
    public static PxShape createShape(PxGeometry geometry) {
        PxShape shape = getPhysics().createShape(geometry, material, true);
        PxFilterData filter = new PxFilterData(1, 1, 0, 0);
        shape.setSimulationFilterData(filter);
        filter.destroy();
        return shape;
    }

    public void addActor(PxActor actor) {
        if (scene == null) {
            PxSceneDesc desc = new PxSceneDesc(getPhysics().getTolerancesScale());
            PxVec3 g = new PxVec3(gravity.x, gravity.y, gravity.z);
            desc.setGravity(g);
            desc.setCpuDispatcher(dispatcher);
            desc.setFilterShader(PxTopLevelFunctions.DefaultFilterShader());
            scene = physics.createScene(desc);
            g.destroy();
            desc.destroy();
        }
        scene.addActor(actor);
    }

    public void removeActor(PxActor actor) {
        if (scene != null) scene.removeActor(actor);
    }

    /** One fixed time step, when the scene exists. */
    public void step() {
        if (scene == null) return;
        scene.simulate(getFixedTimeStep());
        scene.fetchResults(true);
    }

    public void destroy() {
        if (scene != null) scene.release();
        scene = null;
    }
}
