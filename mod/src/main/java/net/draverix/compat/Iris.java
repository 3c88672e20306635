package net.draverix.compat;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.IntStream;
import net.draverix.mixins.iris.MixinExtendedShaderAccessor;
import net.draverix.physics.ocean.PhysicsExtendedPipeline;
import net.draverix.render.shader.PhysicsShaders;
import net.draverix.render.util.DummyVertexFormat;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderer;

/** What the mod asks of Iris. Callers check StarterClient.iris() first: without Iris its classes are missing. */
public class Iris {
    /** Set while the mod has Iris read an ocean shader of a pack (the preprocessor adds PHYSICS_OCEAN_V3). */
    public static final ThreadLocal<Boolean> readingPhysicsOceanShader = ThreadLocal.withInitial(() -> false);
    /** Set while a pack's entity or shadow shader that the mod injects into is preprocessed. */
    public static final ThreadLocal<Boolean> injectIntoEntityOrShadowShader = ThreadLocal.withInitial(() -> false);
    public static final ThreadLocal<Boolean> compilingOceanShader = ThreadLocal.withInitial(() -> false);
    public static final ThreadLocal<Boolean> compilingOceanFftShader = ThreadLocal.withInitial(() -> false);

    /** Attributes of the game's own vertex formats; any other name (but a dummy) is one of the mod's. */
    private static final Set<String> GAME_ATTRIBUTES = Set.of("Position", "Color", "UV0", "UV1", "UV2", "Normal");
    private static final Map<VertexFormat, VertexFormat> REMAPPED = Collections.synchronizedMap(new WeakHashMap<>());

    /** A shader pack's pipeline draws the level. */
    public static boolean isExtending() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    public static boolean isShadowPass() {
        return IrisApi.getInstance().isRenderingShadowPass();
    }

    /** The renderer draws from the shadow camera of Iris's shadow pass. */
    public static void setShadowMatrices(net.draverix.render.MainRenderer renderer) {
        renderer.setViewAndProjectionMatrix(ShadowRenderer.MODELVIEW, ShadowRenderer.PROJECTION);
    }

    /** The pack's pipeline draws what follows with its entity programs. */
    public static void setRenderingPipelineToEntities(net.draverix.render.MainRenderer renderer) {
        if (net.irisshaders.iris.Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline pipeline) {
            pipeline.setPhase(WorldRenderingPhase.ENTITIES);
        }
    }

    /** A physics format holds an attribute of the mod's own (an instance word, an ocean attribute). */
    public static boolean isPhysicsFormat(List<VertexFormat> formats) {
        return formats.stream().anyMatch(Iris::isPhysicsFormat);
    }

    private static boolean isPhysicsFormat(VertexFormat format) {
        if (format == null) return false;
        for (int i = 0; i < format.getElements().size(); i++) {
            if (!DummyVertexFormat.isDummy(format, i) && !GAME_ATTRIBUTES.contains(format.getElements().get(i).name())) return true;
        }
        return false;
    }

    /**
     * The ocean pipelines' format (the same instance: other formats may have the same layout); they draw patches of 4
     * control points, one per water top.
     */
    public static boolean isOceanFormat(List<VertexFormat> formats) {
        return formats.stream().anyMatch(format -> format == PhysicsShaders.OCEAN_FORMAT);
    }

    /**
     * The format Iris sees in place of the given one: a physics format without its dummy attributes, which only hold a
     * place in the layout and are bound to no shader input. The same format gives the same instance each time; any
     * other format (or null) is returned as it is.
     */
    public static VertexFormat remapFormat(VertexFormat format) {
        if (!isPhysicsFormat(format) || IntStream.range(0, format.getElements().size()).noneMatch(i -> DummyVertexFormat.isDummy(format, i))) {
            return format;
        }
        return REMAPPED.computeIfAbsent(format, f -> {
            VertexFormat.Builder builder = VertexFormat.builder(0);
            for (int i = 0; i < f.getElements().size(); i++) {
                VertexFormatElement element = f.getElements().get(i);
                if (!DummyVertexFormat.isDummy(f, i)) builder.addAttribute(element.name(), element.format());
            }
            return builder.build();
        });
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

    /** The shader pack's FFT ocean program, from a pipeline that offers the mod's programs; null otherwise. */
    public static ExtendedShader getOceanFftProgram() {
        return getOceanProgram(true);
    }

    /** The shader pack's FFT or plain ocean program, from a pipeline that offers the mod's programs; null otherwise. */
    private static ExtendedShader getOceanProgram(boolean fft) {
        if (!(net.irisshaders.iris.Iris.getPipelineManager().getPipelineNullable() instanceof PhysicsExtendedPipeline pipeline)) return null;
        return fft ? pipeline.physicsmod$getOceanFftShader() : pipeline.physicsmod$getOceanShader();
    }

    /** The pack's ocean program (FFT or plain) has tessellation stages, so the ocean is drawn as patches for it. */
    public static boolean oceanProgramTessellates(boolean fft) {
        return getOceanProgram(fft) instanceof MixinExtendedShaderAccessor shader
            && shader.physicsmod$getSources().containsKey(PatchShaderType.TESS_CONTROL);
    }

    /** The pack's pipeline draws what follows with its translucent terrain programs. */
    public static void setRenderingPipelineToTerrainTranslucent(net.draverix.render.MainRenderer renderer) {
        if (net.irisshaders.iris.Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline pipeline) {
            pipeline.setPhase(WorldRenderingPhase.TERRAIN_TRANSLUCENT);
        }
    }

    private static boolean usingTessellation;

    public static boolean isUsingTessellation() {
        return usingTessellation;
    }

    public static void setUsingTessellation(boolean value) {
        usingTessellation = value;
    }

    /** The shader pack's material id of the block, from the pack's block id map; 0 without one. */
    public static short getMaterialID(net.minecraft.world.level.block.state.BlockState state) {
        Object2IntMap<net.minecraft.world.level.block.state.BlockState> ids = WorldRenderingSettings.INSTANCE.getBlockStateIds();
        return ids == null ? 0 : (short) ids.getInt(state);
    }
}
