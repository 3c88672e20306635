package net.draverix.compat;

/** Client sub-level state read by PhysicsMod's render/physics compat. */
public interface SubLevelPhysicsLifecycle {
    /** Returns true while a freshly assembled sub-level is still applying its initial block sync. */
    boolean physicsmod$isInitialAssemblySync();
}
