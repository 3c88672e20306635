package net.draverix.compat;

/** What the mod asks of Iris. Without the Iris API on the class path no shader pack extends the level and no shadow pass runs. */
public class Iris {
    public static boolean isExtending() {
        return false;
    }

    public static boolean isShadowPass() {
        return false;
    }

    /** Shadow matrices come from Iris's shadow pass, which never runs without Iris. */
    public static void setShadowMatrices(net.draverix.render.MainRenderer renderer) {
    }

    public static void setRenderingPipelineToEntities(net.draverix.render.MainRenderer renderer) {
    }

    private static boolean usingTessellation;

    public static boolean isUsingTessellation() {
        return usingTessellation;
    }

    public static void setUsingTessellation(boolean value) {
        usingTessellation = value;
    }

    /** Iris keeps no record of sampler bindings without its API. */
    public static void noteOceanSamplerBound(int unit, int sampler) {
    }

    /** The shader pack's material id of the block; 0 without Iris's block id map. */
    public static short getMaterialID(net.minecraft.world.level.block.state.BlockState state) {
        return 0;
    }
}
