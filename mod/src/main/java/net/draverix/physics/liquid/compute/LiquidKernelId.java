/*
 * Lists every liquid compute kernel by its .comp file name, together with the uniforms its
 * dispatches set. Kernels that look up voxels start from the VOXEL field set. Kernels that use the
 * particle hash grid start from HASH. The density kernels use PBF, which is HASH plus the
 * density-constraint constants. Because with appends fields, shared uniforms are declared first
 * and the kernel's own uniforms follow, in the order LiquidComputeKernel.openGlSource writes them.
 * Kernels that need no shared set are built directly with LiquidComputeKernel.of.
 */
package net.draverix.physics.liquid.compute;

/** The liquid compute kernels, each with the uniforms its dispatches set. */
enum LiquidKernelId {
    /**
     * Besides the voxel fields, it takes a time step, gravity and a recovery position, and an int
     * flag (uCollectSinkContacts) that asks it to collect sink contacts.
     */
    INTEGRATE(Fields.VOXEL.named("integrate").with("int uParticleCount", "int uBaseParticle",
            "float uColliderCellSize", "float uDt", "float uParticleRadius", "float uShrinkSeconds",
            "vec3 uGravity", "vec3 uRecoveryPosition", "int uCollectSinkContacts")),
    /**
     * LAMBDA and DELTA declare exactly the same uniforms and differ only in the source file they
     * load.
     */
    LAMBDA(Fields.PBF.named("lambda")),
    DELTA(Fields.PBF.named("delta")),
    APPLY(Fields.VOXEL.named("apply").with("int uParticleCount", "int uBaseParticle", "int uUseColliders",
            "float uColliderCellSize", "float uParticleRadius", "float uShrinkSeconds")),
    /**
     * Has the largest set of uniforms: the step, damping and speed limits, contact-response
     * constants, and the particle mass and impulse scales used to push rigid bodies.
     */
    FINALIZE(Fields.VOXEL.named("finalize").with("int uParticleCount", "int uBaseParticle",
            "int uDynamicColliderCount", "float uColliderCellSize", "float uDt", "float uParticleRadius",
            "float uShrinkSeconds", "float uHistoryBlend", "float uVelocityDamping",
            "float uMaxProjectionVelocity", "float uMaxContactNormalVelocity", "float uContactBand",
            "float uContactTangentialResponse", "float uMaxParticleSpeed", "float uParticleMass",
            "float uRigidImpulseScale", "float uRigidAngularImpulseScale")),
    /**
     * uEmissionSequence is declared as uint; LiquidShaderParameters.setUnsigned holds such a value
     * as an unsigned long built from an int's bits.
     */
    EMIT(LiquidComputeKernel.of("emit", "int uParticleCount", "int uBaseParticle", "int uSourceCount",
            "int uSourceOffset", "float uSourceRadius", "float uLaunchSpeed", "float uLifetimeBase",
            "float uLifetimeVariance", "float uMinimumLifetime", "float uVoxelSize", "float uParticleRadius",
            "uint uEmissionSequence")),
    CLEAR_INTERACTIONS(LiquidComputeKernel.of("clear_interactions", "int uDynamicColliderCount")),
    MARK_ALIVE(LiquidComputeKernel.of("mark_alive", "int uParticleCount", "int uElementCount")),
    CLEAR_PARTICLE_OUTPUT(LiquidComputeKernel.of("clear_particle_output", "int uParticleCount",
            "int uBaseParticle")),
    COMPACT(LiquidComputeKernel.of("compact", "int uParticleCount", "int uBaseParticle")),
    /**
     * uFullReset is an int flag.
     */
    CLEAR_GRID(LiquidComputeKernel.of("clear_grid", "int uHashCapacity", "int uCellCapacity", "int uFullReset")),
    COUNT_GRID(Fields.HASH.named("count_grid").with("int uParticleCount", "int uBaseParticle",
            "int uCellCapacity", "vec3 uRecoveryPosition")),
    SCATTER_GRID(LiquidComputeKernel.of("scatter_grid", "int uParticleCount", "int uBaseParticle",
            "int uCellCapacity")),
    PREPARE_GRID(LiquidComputeKernel.of("prepare_grid")),
    SCAN_BLOCKS(LiquidComputeKernel.of("scan_blocks", "int uElementCount")),
    SCAN_ADD(LiquidComputeKernel.of("scan_add", "int uElementCount")),
    /**
     * Has no shared field set; it takes only its render limits and an index count.
     */
    FINALIZE_RENDER(LiquidComputeKernel.of("finalize_render", "int uPrepareOnly", "int uMaxRenderParticles",
            "int uIndexCount")),
    CLASSIFY_RENDER(Fields.HASH.named("classify_render").with("int uParticleCount", "int uBaseParticle",
            "int uMaxRenderParticles", "uint uInteriorThreshold", "float uInteriorWeight",
            "int uClassificationMode", "float uParticleRadius", "float uMaxHistoryDistance",
            "float uShrinkSeconds", "float uLightCoords"));

    private final LiquidComputeKernel kernel;

    LiquidKernelId(LiquidComputeKernel kernel) {
        this.kernel = kernel;
    }

    LiquidComputeKernel kernel() {
        return kernel;
    }

    /**
     * Kept in a separate holder class because enum constants are created before the enum's own
     * static fields are set. Fields is initialized on its first access from the constants above,
     * so its sets already exist when they are read.
     */
    private static final class Fields {
        /**
         * The empty name is never loaded, because each use renames the set with named.
         */
        static final LiquidComputeKernel VOXEL = LiquidComputeKernel.of("", "int uVoxelCount", "int uVoxelHashMask",
                "int uVoxelProbeLimit", "float uVoxelSize", "vec3 uVoxelOrigin");
        static final LiquidComputeKernel HASH = LiquidComputeKernel.of("", "int uHashMask", "int uProbeLimit",
                "float uCellSize");
        /**
         * Built on HASH, so the density kernels declare the hash uniforms first.
         */
        static final LiquidComputeKernel PBF = HASH.with("int uParticleCount", "int uBaseParticle",
                "float uSmoothingRadius", "float uSmoothingRadius2", "float uRestDensity", "float uParticleMass",
                "float uPoly6Coeff", "float uSpikyGradCoeff", "float uInvWQ", "float uLambdaEpsilon",
                "float uLambdaLimit", "float uArtificialPressure");
    }
}
