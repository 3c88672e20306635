/*
 * Saves the OpenGL bindings and the renderer's cached shader and raster state when constructed,
 * and puts them back on close, so a pass can change state freely inside a try-with-resources
 * block. The Profile decides which texture units, blend targets, indexed buffer slots and image
 * units are queried, which keeps queries to what that pass touches. Snapshots nest per thread:
 * each constructor pushes itself onto CURRENT and each close restores the snapshot it replaced.
 * They must therefore be closed on the creating thread in reverse order of creation. Restoring
 * sets state through the RenderSystem wrapper first and then through raw GL, so the wrapper's
 * cache and the driver agree.
 */
package net.draverix.render.gl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.mixins.ShaderInstanceAccessor;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.StarterClient;
import net.draverix.physics.smoke.volumetric.GLCompat;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Vector3f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL43C.*;

public final class GlStateSnapshot implements AutoCloseable {
    /**
     * LIQUID_COMPUTE and FFT_COMPUTE are the non-raster profiles, so no framebuffer, depth, cull,
     * scissor, blend or shader state is captured for them.
     */
    public enum Profile { MESH, SMOKE, LIQUID, OCEAN, EFFECTS, LIQUID_COMPUTE, FFT_COMPUTE, DEBUG }
    /**
     * Bit flags stored in textures[unit][0], ORed together, that choose which binding targets of a
     * unit are queried and later rebound.
     */
    private static final int TEX_2D = 1;
    private static final int TEX_3D = 2;
    private static final int TEX_BUFFER = 4;
    private static final int SAMPLER = 8;
    private static final int TEX_ARRAY = 16;

    /**
     * In the MESH/LIQUID case && binds tighter than ||, so unit 25 counts only for LIQUID. For
     * example, OCEAN gives unit 26 TEX_3D|SAMPLER, unit 29 SAMPLER|TEX_ARRAY, unit 5
     * TEX_2D|SAMPLER and unit 12 nothing.
     */
    private static int textureMask(Profile profile, int unit) {
        return switch (profile) {
            case MESH, LIQUID -> unit < 12 || profile == Profile.LIQUID && unit == 25
                ? TEX_2D | SAMPLER : 0;
            case SMOKE -> unit < 3 || unit == 13 || unit == 14 ? TEX_2D | SAMPLER
                : unit == 15 ? TEX_BUFFER | SAMPLER : 0;
            case OCEAN -> unit == 26 ? TEX_3D | SAMPLER
                : unit == 28 || unit == 29 ? SAMPLER | TEX_ARRAY
                : unit < 12 || unit == 14 || unit == 27 || unit == 30 ? TEX_2D | SAMPLER : 0;
            case EFFECTS -> unit < 12 ? TEX_2D | TEX_3D | TEX_BUFFER | SAMPLER : 0;
            case LIQUID_COMPUTE, DEBUG -> 0;
            case FFT_COMPUTE -> unit < 4 ? SAMPLER | TEX_ARRAY : 0;
        };
    }

    /**
     * Innermost open snapshot on this thread; earlier ones are reached through previous.
     */
    private static final ThreadLocal<GlStateSnapshot> CURRENT = new ThreadLocal<>();

    /**
     * Limits are cached per capabilities object and queried again whenever the current context's
     * GLCapabilities is a different instance.
     */
    private static org.lwjgl.opengl.GLCapabilities limitsContext;
    private static int textureLimit;
    private static int drawBufferLimit;

    private final Profile profile;
    private final GlStateSnapshot previous;
    private final boolean raster;
    private final boolean indexedBlend;
    private final boolean samplers;
    private final int program;
    private final int vao;
    private final int array;
    private final int copyRead;
    private final int copyWrite;
    private final int active;
    /**
     * Active unit as the GlStateManager cache records it, which can differ from the driver's value
     * in active; close restores both.
     */
    private final int cachedActive;
    private final int read;
    private final int draw;
    private final int uniform;
    private final int storage;
    private final int dispatch;
    private final int indirect;
    private final boolean depth;
    private final boolean depthWrite;
    private final boolean cull;
    private final boolean scissor;
    private final int depthFunc;
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final float[] clearColor = new float[4];
    /**
     * Indexed by texture unit and null where the mask is empty; each row holds mask, 2D, 3D,
     * buffer, sampler and 2D-array bindings.
     */
    private final int[][] textures;
    /**
     * One row per draw buffer: enabled flag, src/dst RGB, src/dst alpha, then the RGB and alpha
     * equations.
     */
    private final int[][] blend;
    private final boolean[][] colors;
    /**
     * One row per binding index: buffer name, offset, size.
     */
    private final long[][] ubos;
    private final long[][] ssbos;
    private final int[][] images;
    private final int[] shaderTextures;
    private final float[] shaderColor;
    private final ShaderInstance shader;
    private final Vector3f light0;
    private final Vector3f light1;
    /**
     * Makes close idempotent, so a second call cannot pop CURRENT again.
     */
    private boolean closed;

    /** Captures the current GL/Minecraft state and restores it when closed. */
    public GlStateSnapshot(Profile profile) {
        this.profile = profile;
        previous = CURRENT.get();
        GLCapabilities caps = GL.getCapabilities();

        if (limitsContext != caps) {
            textureLimit = Math.min(32, glGetInteger(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS));
            drawBufferLimit = glGetInteger(GL_MAX_DRAW_BUFFERS);
            limitsContext = caps;
        }

        raster = profile != Profile.LIQUID_COMPUTE
                && profile != Profile.FFT_COMPUTE;
        samplers = GL32Compat.supportsSamplerObjects();
        boolean shaderPack = StarterClient.iris && Iris.isExtending() || StarterClient.optifabric
                && Optifine.isUsingShadersNoInternal();
        // Per-draw-buffer blend is captured only when the driver offers indexed blend functions
        // and either a shader pack is active or the profile is EFFECTS.
        indexedBlend = raster && (shaderPack || profile == Profile.EFFECTS)
                && (caps.OpenGL40 || caps.GL_ARB_draw_buffers_blend);

        program = glGetInteger(GL_CURRENT_PROGRAM);
        vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        array = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        copyRead = glGetInteger(GL_COPY_READ_BUFFER);
        copyWrite = glGetInteger(GL_COPY_WRITE_BUFFER);
        active = glGetInteger(GL_ACTIVE_TEXTURE);
        cachedActive = GlStateManager._getActiveTexture();
        shader = raster ? RenderSystem.getShader() : null;
        shaderColor = raster ? RenderSystem.getShaderColor().clone() : null;
        // Twelve slots for raster profiles; otherwise the array is empty and the copy loop does
        // nothing, while shader and shaderColor stay null.
        shaderTextures = new int[raster ? 12 : 0];
        for (int i = 0; i < shaderTextures.length; i++) {
            shaderTextures[i] = RenderSystem.getShaderTexture(i);
        }
        light0 = raster ? RenderSystem.shaderLightDirections[0] : null;
        light1 = raster ? RenderSystem.shaderLightDirections[1] : null;

        textures = new int[textureLimit][];
        for (int i = 0; i < textureLimit; i++) {
            int mask = textureMask(profile, i);
            // The unit that is active on entry always gets its 2D and array bindings saved unless
            // the profile is LIQUID_COMPUTE. For example, FFT_COMPUTE with unit 0 active gives
            // TEX_2D|SAMPLER|TEX_ARRAY.
            if (i == active - GL_TEXTURE0 && profile != Profile.LIQUID_COMPUTE)
                mask |= TEX_2D | TEX_ARRAY;
            // Without sampler objects the SAMPLER bit is cleared, so a sampler binding is neither
            // queried nor rebound.
            if (!samplers) mask &= ~SAMPLER;
            if (mask == 0) continue;
            int[] t = textures[i] = new int[6];
            t[0] = mask;
            glActiveTexture(GL_TEXTURE0 + i);
            if ((mask & TEX_2D) != 0) t[1] = glGetInteger(GL_TEXTURE_BINDING_2D);
            if ((mask & TEX_3D) != 0) t[2] = glGetInteger(GL_TEXTURE_BINDING_3D);
            if ((mask & TEX_BUFFER) != 0)
                t[3] = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
            if ((mask & SAMPLER) != 0) t[4] = GL32Compat.getActiveSamplerBinding();
            if ((mask & TEX_ARRAY) != 0)
                t[5] = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY);
        }
        // The loop switched active units while querying, so the entry value is put back and the
        // constructor leaves the active unit unchanged.
        glActiveTexture(active);

        if (raster) {
            read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            depth = glIsEnabled(GL_DEPTH_TEST);
            depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
            depthFunc = glGetInteger(GL_DEPTH_FUNC);
            cull = glIsEnabled(GL_CULL_FACE);
            scissor = glIsEnabled(GL_SCISSOR_TEST);
            glGetIntegerv(GL_VIEWPORT, viewport);
            glGetIntegerv(GL_SCISSOR_BOX, scissorBox);
            glGetFloatv(GL_COLOR_CLEAR_VALUE, clearColor);
        } else {
            // These fields are final and must be assigned; restoreRaster never reads them because
            // it runs only when raster is true.
            depthFunc = read = draw = 0;
            scissor = cull = depthWrite = depth = false;
        }

        // For example, with drawBufferLimit 8 this gives 8 targets when a shader pack is active, 2
        // for EFFECTS without one, 1 without indexed blend and 0 for compute profiles.
        int colorTargets = !raster ? 0 : indexedBlend
            ? shaderPack ? drawBufferLimit : Math.min(2, drawBufferLimit) : 1;
        blend = new int[colorTargets][7];
        colors = new boolean[colorTargets][4];
        int[] params = { GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_BLEND_SRC_ALPHA,
            GL_BLEND_DST_ALPHA, GL_BLEND_EQUATION_RGB, GL_BLEND_EQUATION_ALPHA };
        for (int i = 0; i < colorTargets; i++) {
            blend[i][0] = glIsEnabledi(GL_BLEND, i) ? 1 : 0;
            for (int j = 0; j < params.length; j++) {
                // Indexed queries read each draw buffer's own factors; otherwise every row gets
                // the global ones.
                blend[i][j + 1] = indexedBlend
                    ? glGetIntegeri(params[j], i) : glGetInteger(params[j]);
            }
            // The four-byte mask buffer lives on the thread's LWJGL stack and is released when the
            // try block ends.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer mask = stack.malloc(4);
                glGetBooleani_v(GL_COLOR_WRITEMASK, i, mask);
                for (int j = 0; j < 4; j++) colors[i][j] = mask.get(j) != 0;
            }
        }

        // Number of indexed uniform-buffer binding points saved, counted from index 0.
        int uboCount = switch (profile) {
            case SMOKE -> 1;
            case EFFECTS -> 2;
            case OCEAN -> 3;
            default -> 0;
        };
        int ssboCount = switch (profile) {
            case LIQUID_COMPUTE -> 8;
            case EFFECTS -> 2;
            default -> 0;
        };
        // SSBO bindings are skipped when neither GL 4.3 nor the extension is present, since the
        // queries would be invalid.
        if (!caps.OpenGL43 && !caps.GL_ARB_shader_storage_buffer_object) ssboCount = 0;
        ubos = new long[uboCount][3];
        ssbos = new long[ssboCount][3];
        // -1 marks a generic binding that was not captured, which keeps it apart from 0, meaning
        // unbound; close checks for >= 0.
        uniform = uboCount > 0 ? glGetInteger(GL_UNIFORM_BUFFER_BINDING) : -1;
        storage = ssboCount > 0 ? glGetInteger(GL_SHADER_STORAGE_BUFFER_BINDING) : -1;
        captureBuffers(ubos, GL_UNIFORM_BUFFER_BINDING, GL_UNIFORM_BUFFER_START,
            GL_UNIFORM_BUFFER_SIZE);
        captureBuffers(ssbos, GL_SHADER_STORAGE_BUFFER_BINDING,
            GL_SHADER_STORAGE_BUFFER_START, GL_SHADER_STORAGE_BUFFER_SIZE);
        boolean liquid = profile == Profile.LIQUID || profile == Profile.LIQUID_COMPUTE;
        // Indirect dispatch and draw bindings are saved only for the liquid profiles and only when
        // the matching feature is available.
        dispatch = liquid && (caps.OpenGL43 || caps.GL_ARB_compute_shader)
            ? glGetInteger(GL_DISPATCH_INDIRECT_BUFFER_BINDING) : -1;
        indirect = liquid && (caps.OpenGL40 || caps.GL_ARB_draw_indirect)
            ? glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING) : -1;

        boolean imageStore = (profile == Profile.EFFECTS || profile == Profile.FFT_COMPUTE)
            && (caps.OpenGL42 || caps.GL_ARB_shader_image_load_store);
        // The first four image units, each holding name, level, layered, layer, access and format.
        images = new int[imageStore ? 4 : 0][6];
        int[] imageParams = { GL_IMAGE_BINDING_NAME, GL_IMAGE_BINDING_LEVEL,
            GL_IMAGE_BINDING_LAYERED, GL_IMAGE_BINDING_LAYER, GL_IMAGE_BINDING_ACCESS,
            GL_IMAGE_BINDING_FORMAT };
        for (int i = 0; i < images.length; i++) {
            for (int j = 0; j < imageParams.length; j++) {
                images[i][j] = glGetIntegeri(imageParams[j], i);
            }
        }
        // Set last, so a constructor that throws part-way never becomes the current scope.
        CURRENT.set(this);
    }

    /**
     * Walks the chain from the innermost snapshot and reports whether any open snapshot on this
     * thread uses the EFFECTS profile.
     */
    public static boolean hasEffectsScope() {
        for (GlStateSnapshot scope = CURRENT.get(); scope != null; scope = scope.previous) {
            if (scope.profile == Profile.EFFECTS) return true;
        }
        return false;
    }

    /**
     * Offset and size are queried only for a bound buffer, so an unbound index stays 0, 0, 0.
     */
    private static void captureBuffers(long[][] values, int binding, int start, int size) {
        for (int i = 0; i < values.length; i++) {
            values[i][0] = glGetIntegeri(binding, i);
            if (values[i][0] == 0) continue;
            values[i][1] = GL32C.glGetInteger64i(start, i);
            values[i][2] = GL32C.glGetInteger64i(size, i);
        }
    }

    /**
     * A buffer with a positive size is rebound as a range; otherwise glBindBufferBase is used,
     * which unbinds when the name is 0. For example, 7, 256, 512 becomes glBindBufferRange(target,
     * i, 7, 256, 512).
     */
    private static void restoreBuffers(long[][] values, int target) {
        for (int i = 0; i < values.length; i++) {
            long[] v = values[i];
            if (v[0] != 0 && v[2] > 0) {
                glBindBufferRange(target, i, (int) v[0], v[1], v[2]);
            } else glBindBufferBase(target, i, (int) v[0]);
        }
    }

    private static void enable(int flag, boolean value) {
        if (value) glEnable(flag);
        else glDisable(flag);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;

        try {
            // Raster state goes first, so the raw GL calls that follow override any texture or
            // program changes made by the wrapper.
            if (raster) restoreRaster();

            glUseProgram(program);
            glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, array);

            for (int i = 0; i < textures.length; i++) {
                int[] t = textures[i];
                if (t == null) continue;
                glActiveTexture(GL_TEXTURE0 + i);
                if ((t[0] & TEX_2D) != 0) {
                    // Units below 12 also go through RenderSystem so its cached binding matches;
                    // the raw bind after it sets the driver state directly.
                    if (i < 12) {
                        RenderSystem.activeTexture(GL_TEXTURE0 + i);
                        RenderSystem.bindTexture(t[1]);
                    }
                    glBindTexture(GL_TEXTURE_2D, t[1]);
                }
                if ((t[0] & TEX_3D) != 0) glBindTexture(GL_TEXTURE_3D, t[2]);
                if ((t[0] & TEX_BUFFER) != 0)
                    glBindTexture(GL_TEXTURE_BUFFER, t[3]);
                if ((t[0] & SAMPLER) != 0) {
                    GL32Compat.bindSampler(i, t[4]);
                    // The shader-pack integration is told each restored sampler binding.
                    if (StarterClient.iris) Iris.noteOceanSamplerBound(i, t[4]);
                }
                if ((t[0] & TEX_ARRAY) != 0)
                    glBindTexture(GL_TEXTURE_2D_ARRAY, t[5]);
            }
            // The cached unit is set first and the raw unit last, so the driver ends on the
            // captured value even where the two differed.
            RenderSystem.activeTexture(cachedActive);
            glActiveTexture(active);
            restoreBuffers(ubos, GL_UNIFORM_BUFFER);
            // Indexed binds also change the generic binding point, so the generic binding is
            // restored after them.
            if (uniform >= 0) glBindBuffer(GL_UNIFORM_BUFFER, uniform);
            restoreBuffers(ssbos, GL_SHADER_STORAGE_BUFFER);
            if (storage >= 0) glBindBuffer(GL_SHADER_STORAGE_BUFFER, storage);
            if (dispatch >= 0) glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, dispatch);
            if (indirect >= 0) glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirect);

            for (int i = 0; i < images.length; i++) {
                int[] v = images[i];
                GLCompat.bindImageTexture(i, v[0], v[1], v[2] != 0, v[3], v[4], v[5]);
            }
            glBindBuffer(GL_COPY_READ_BUFFER, copyRead);
            glBindBuffer(GL_COPY_WRITE_BUFFER, copyWrite);
        } finally {
            // Runs even if a GL call throws, so the scope stack is always popped.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    private void restoreRaster() {
        // Everything set here through RenderSystem is set again with raw GL further down, so the
        // driver state does not depend on the wrapper's cache.
        if (depth) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(depthWrite);
        RenderSystem.depthFunc(depthFunc);
        if (cull) RenderSystem.enableCull();
        else RenderSystem.disableCull();
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1],
            scissorBox[2], scissorBox[3]);
        else RenderSystem.disableScissor();
        // The wrapper only tracks draw buffer 0, so only row 0 of blend and colors is passed to it
        // here.
        if (blend[0][0] != 0) RenderSystem.enableBlend();
        else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(blend[0][1], blend[0][2],
            blend[0][3], blend[0][4]);
        RenderSystem.colorMask(colors[0][0], colors[0][1], colors[0][2], colors[0][3]);
        RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2],
            clearColor[3]);
        // The supplier returns the captured shader, which may be null if none was set.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1],
            shaderColor[2], shaderColor[3]);
        RenderSystem.shaderLightDirections[0] = light0;
        RenderSystem.shaderLightDirections[1] = light1;
        for (int i = 0; i < shaderTextures.length; i++) {
            RenderSystem.setShaderTexture(i, shaderTextures[i]);
        }
        // Reset Minecraft's cached shader so the next apply rebinds its program.
        ShaderInstanceAccessor.physicsmod$setLastProgramId(-1);
        ShaderInstanceAccessor.physicsmod$setLastAppliedShader(null);

        glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
        glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        enable(GL_DEPTH_TEST, depth);
        glDepthMask(depthWrite);
        glDepthFunc(depthFunc);
        enable(GL_CULL_FACE, cull);
        enable(GL_SCISSOR_TEST, scissor);
        // The scissor box is restored even when the test is disabled, so a later enable uses the
        // captured rectangle.
        glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);

        for (int i = 0; i < blend.length; i++) {
            int[] b = blend[i];
            if (b[0] != 0) glEnablei(GL_BLEND, i);
            else glDisablei(GL_BLEND, i);
            if (indexedBlend) {
                // Indexed blend uses the core GL 4.0 entry points when available and the ARB
                // draw_buffers_blend ones otherwise.
                if (GL.getCapabilities().OpenGL40) {
                    GL40C.glBlendFuncSeparatei(i, b[1], b[2], b[3], b[4]);
                    GL40C.glBlendEquationSeparatei(i, b[5], b[6]);
                } else {
                    ARBDrawBuffersBlend.glBlendFuncSeparateiARB(i, b[1], b[2],
                        b[3], b[4]);
                    ARBDrawBuffersBlend.glBlendEquationSeparateiARB(i, b[5], b[6]);
                }
            } else {
                // Without indexed blend there is a single row, so the global setters run exactly
                // once.
                glBlendFuncSeparate(b[1], b[2], b[3], b[4]);
                glBlendEquationSeparate(b[5], b[6]);
            }
            glColorMaski(i, colors[i][0], colors[i][1], colors[i][2], colors[i][3]);
        }
    }
}
