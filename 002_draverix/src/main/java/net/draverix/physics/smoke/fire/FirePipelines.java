/*
 * Declares the four GL programs the fire renderer uses, plus the uniform and instance-buffer names
 * and byte sizes it shares with them. Flame and spark read 20-byte quad vertices, while composite
 * and copy read 12-byte fullscreen vertices. close releases all four shared programs.
 */
package net.draverix.physics.smoke.fire;

import net.draverix.render.gl.GlProgram;

public final class FirePipelines {
    public static final String FRAME_UNIFORM = "PhysicsFireFrame";
    public static final String INSTANCE_BUFFER = "PhysicsFireInstances";
    public static final int QUAD_FORMAT = 20;
    /**
     * This is the per-instance size in bytes that FireParticleRenderer hands to every
     * InstancedRenderer.
     */
    public static final int INSTANCE_FORMAT = 96;

    public static final GlProgram FLAME = new GlProgram("core/fire_particle", "core/fire_flame",
            QUAD_FORMAT, GlProgram.Blend.ALPHA_ADDITIVE);
    public static final GlProgram SPARK = new GlProgram("core/fire_particle", "core/fire_spark",
            QUAD_FORMAT, GlProgram.Blend.ALPHA_ADDITIVE);
    public static final GlProgram COMPOSITE = new GlProgram("core/fire_fullscreen", "core/fire_composite",
            3 * Float.BYTES, GlProgram.Blend.REPLACE);
    public static final GlProgram COPY = new GlProgram("core/fire_fullscreen", "core/fire_copy",
            3 * Float.BYTES, GlProgram.Blend.ADDITIVE);

    public static void close() {
        FLAME.close();
        SPARK.close();
        COMPOSITE.close();
        COPY.close();
    }
}
