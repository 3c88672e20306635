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

    private static int lastOceanSamplerUnit = -1;
    private static int lastOceanSampler;

    /** Records the sampler the ocean bound to a texture unit, for Iris's own texture bindings to restore. */
    public static void noteOceanSamplerBound(int unit, int sampler) {
        lastOceanSamplerUnit = unit;
        lastOceanSampler = sampler;
    }

    /** The pipeline compiled as the game compiles it, without a shader pack's override. */
    public static com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline getCompiledPipelineNullableWithoutShaderOverride(
            com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
        return com.mojang.blaze3d.systems.RenderSystem.getCompiledPipelineNullable(pipeline);
    }

    /** The shader pack's FFT ocean program; none without Iris. */
    public static Object getOceanFftProgram() {
        return null;
    }

    public static void setRenderingPipelineToTerrainTranslucent(net.draverix.render.MainRenderer renderer) {
    }
}
