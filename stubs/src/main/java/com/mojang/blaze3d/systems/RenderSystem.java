// Stand-in for the game's renderer: the render device and the sampler cache.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static GpuDevice device = new FrontendGpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    public static GpuDevice getDevice() {
        return device;
    }

    /** Host side: sets the device the game renders with. */
    public static void setDevice(GpuDevice newDevice) {
        device = newDevice;
    }

    private static Supplier<ShaderInstance> shader = () -> null;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Map<Identifier, Integer> TEXTURE_IDS = new HashMap<>();

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShader(Supplier<ShaderInstance> newShader) {
        shader = newShader;
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }

    public static void setShaderTexture(int slot, int texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    /** Binds the texture of the id; each id gets its own number, from 1. */
    public static void setShaderTexture(int slot, Identifier texture) {
        SHADER_TEXTURES[slot] = TEXTURE_IDS.computeIfAbsent(texture, key -> TEXTURE_IDS.size() + 1);
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    private static final Map<CompiledRenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static GpuBuffer globals;
    private static GpuBuffer fog;

    /** The pipeline compiled for the subpass; compiled once per pair. */
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline, RenderPassLayout.Subpass subpass) {
        CompiledRenderPipeline compiled = new CompiledRenderPipeline(pipeline, subpass);
        return COMPILED.computeIfAbsent(compiled, key -> key);
    }

    /** Binds the game's per-frame uniform blocks (Globals, Fog) to the pass. */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (globals == null || globals.isClosed()) globals = device.createBuffer(() -> "Globals", 128, 64);
        if (fog == null || fog.isClosed()) fog = device.createBuffer(() -> "Fog", 128, 48);
        pass.setUniform("Globals", globals);
        pass.setUniform("Fog", fog);
    }

    /** The pipeline compiled outside any render pass layout, or null when it cannot be compiled. */
    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getCompiledPipeline(pipeline, null);
    }

    private static final org.joml.Matrix4fStack MODEL_VIEW_STACK = new org.joml.Matrix4fStack(16);

    public static org.joml.Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final float[] FOG_COLOR = {0, 0, 0, 0};
    private static float fogStart = Float.MAX_VALUE;
    private static float fogEnd = Float.MAX_VALUE;
    private static com.mojang.blaze3d.shaders.FogShape fogShape = com.mojang.blaze3d.shaders.FogShape.SPHERE;
    public static final org.joml.Vector3f[] shaderLightDirections = {new org.joml.Vector3f(), new org.joml.Vector3f()};

    /**
     * This stub checks nothing, unlike the game's RenderSystem, which throws when called off the
     * render thread.
     */
    public static void assertOnRenderThread() {
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static com.mojang.blaze3d.shaders.FogShape getShaderFogShape() {
        return fogShape;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    // The GL state setters pass straight to OpenGL.
    public static void activeTexture(int texture) {
        com.mojang.blaze3d.platform.GlStateManager._activeTexture(texture);
    }

    /**
     * These setters call OpenGL directly, apart from activeTexture, so nothing records the state.
     * In the game, RenderSystem forwards them to GlStateManager, which caches the state.
     */
    public static void bindTexture(int texture) {
        org.lwjgl.opengl.GL11C.glBindTexture(org.lwjgl.opengl.GL11C.GL_TEXTURE_2D, texture);
    }

    public static void enableDepthTest() {
        org.lwjgl.opengl.GL11C.glEnable(org.lwjgl.opengl.GL11C.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        org.lwjgl.opengl.GL11C.glDisable(org.lwjgl.opengl.GL11C.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean mask) {
        org.lwjgl.opengl.GL11C.glDepthMask(mask);
    }

    public static void depthFunc(int function) {
        org.lwjgl.opengl.GL11C.glDepthFunc(function);
    }

    public static void enableCull() {
        org.lwjgl.opengl.GL11C.glEnable(org.lwjgl.opengl.GL11C.GL_CULL_FACE);
    }

    public static void disableCull() {
        org.lwjgl.opengl.GL11C.glDisable(org.lwjgl.opengl.GL11C.GL_CULL_FACE);
    }

    public static void enableScissor(int x, int y, int width, int height) {
        org.lwjgl.opengl.GL11C.glEnable(org.lwjgl.opengl.GL11C.GL_SCISSOR_TEST);
        org.lwjgl.opengl.GL11C.glScissor(x, y, width, height);
    }

    public static void disableScissor() {
        org.lwjgl.opengl.GL11C.glDisable(org.lwjgl.opengl.GL11C.GL_SCISSOR_TEST);
    }

    public static void enableBlend() {
        org.lwjgl.opengl.GL11C.glEnable(org.lwjgl.opengl.GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        org.lwjgl.opengl.GL11C.glDisable(org.lwjgl.opengl.GL11C.GL_BLEND);
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        org.lwjgl.opengl.GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        org.lwjgl.opengl.GL11C.glColorMask(red, green, blue, alpha);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        org.lwjgl.opengl.GL11C.glClearColor(red, green, blue, alpha);
    }
}
