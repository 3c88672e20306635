/*
 * Saves a chosen slice of OpenGL and RenderSystem state when it is built and writes it back on
 * close, so a rendering pass can run inside a try-with-resources scope without leaving its
 * bindings behind. The Profile decides what is read: which texture units and targets, how many
 * uniform, storage and image bindings, and whether raster state is read at all. The constructor
 * pushes the snapshot onto a per-thread stack held in CURRENT, and close pops it back to the
 * previous one. Scopes should therefore be closed in reverse order of creation, on the thread that
 * opened them. Restore writes both RenderSystem's cached values and the live GL state.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL43C.*;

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
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/** Captures a compact interruption scope and restores only the state selected by this interruption profile. */
public final class GlStateSnapshot implements AutoCloseable {
    /**
     * LIQUID_COMPUTE and FFT_COMPUTE count as compute profiles: they skip raster, blend and shader
     * state. Each other profile picks its own texture units in textureMask.
     */
    public enum Profile { MESH, SMOKE, LIQUID, OCEAN, EFFECTS, LIQUID_COMPUTE, FFT_COMPUTE, DEBUG }

    /**
     * Bit flags for a unit's mask, stored in slot 0 of its textures row. TEX_2D, TEX_3D,
     * TEX_BUFFER, SAMPLER and TEX_ARRAY map to slots 1 to 5.
     */
    private static final int TEX_2D = 1, TEX_3D = 2, TEX_BUFFER = 4, SAMPLER = 8, TEX_ARRAY = 16;
    /**
     * Top of this thread's scope stack; each snapshot links to the one below it through previous.
     */
    private static final ThreadLocal<GlStateSnapshot> CURRENT = new ThreadLocal<>();
    /**
     * Context limits are cached for the GLCapabilities object they were read under, and read again
     * only when the current capabilities object changes.
     */
    private static GLCapabilities limitsContext;
    private static int textureLimit;
    private static int drawBufferLimit;
    private final Profile profile;
    private final GlStateSnapshot previous;
    private final boolean raster;
    private final boolean indexedBlend;
    private final boolean samplers;
    private final boolean irisUsingTessellation;
    /**
     * active is the raw GL_TEXTURE0 + n enum from GL, while cachedActive is RenderSystem's cached
     * value; the two can differ, so both are kept and both are restored.
     */
    private final int program, vao, array, copyRead, copyWrite, active, cachedActive, read, draw;
    private final int uniform, storage, dispatch, indirect;
    private final int depthFunc;
    private final boolean depth, depthWrite, cull, scissor;
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final float[] clearColor = new float[4];
    /**
     * textures is indexed by unit and stays null where the unit's mask is zero. Each blend row
     * holds the enabled flag followed by the six blend function and equation values.
     */
    private final int[][] textures, blend;
    private final boolean[][] colors;
    /**
     * Each row holds the buffer name, the offset and the size of one indexed binding.
     */
    private final long[][] ubos, ssbos;
    private final int[][] images;
    private final int[] shaderTextures;
    private final float[] shaderColor;
    private final ShaderInstance shader;
    private final Vector3f light0, light1;
    /**
     * Makes close run only once, so a second close cannot pop the scope stack twice.
     */
    private boolean closed;

    public GlStateSnapshot(Profile profile) {
        this.profile = profile;
        previous = CURRENT.get();
        // Read before any pass runs so close can put Iris's tessellation flag back even if the
        // pass changed it.
        irisUsingTessellation = StarterClient.iris && Iris.isUsingTessellation();
        GLCapabilities caps = GL.getCapabilities();
        if (limitsContext != caps) {
            // Capped at 32 units, so a context reporting 192 combined units is still walked only
            // up to unit 31.
            textureLimit = Math.min(32, GL11C.glGetInteger(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS));
            drawBufferLimit = GL11C.glGetInteger(GL_MAX_DRAW_BUFFERS);
            limitsContext = caps;
        }
        raster = profile != Profile.LIQUID_COMPUTE && profile != Profile.FFT_COMPUTE;
        samplers = GL32Compat.supportsSamplerObjects();
        boolean shaderPack = StarterClient.iris && Iris.isExtending()
                || StarterClient.optifabric && Optifine.isUsingShadersNoInternal();
        // Per-target blend needs GL 4.0 or ARB_draw_buffers_blend, and is only used when a shader
        // pack is active or the profile is EFFECTS.
        indexedBlend = raster && (shaderPack || profile == Profile.EFFECTS)
                && (caps.OpenGL40 || caps.GL_ARB_draw_buffers_blend);

        program = GL11C.glGetInteger(GL_CURRENT_PROGRAM);
        vao = GL11C.glGetInteger(GL_VERTEX_ARRAY_BINDING);
        array = GL11C.glGetInteger(GL_ARRAY_BUFFER_BINDING);
        copyRead = GL11C.glGetInteger(GL_COPY_READ_BUFFER_BINDING);
        copyWrite = GL11C.glGetInteger(GL_COPY_WRITE_BUFFER_BINDING);
        active = GL11C.glGetInteger(GL_ACTIVE_TEXTURE);
        // Read from RenderSystem's cache and not from GL, so close can restore the cache even when
        // it disagrees with the live unit.
        cachedActive = GlStateManager._getActiveTexture();

        shader = raster ? RenderSystem.getShader() : null;
        shaderColor = raster ? RenderSystem.getShaderColor().clone() : null;
        // Twelve shader texture slots in raster profiles, none in compute profiles, so the loop
        // below does nothing for compute.
        shaderTextures = new int[raster ? 12 : 0];
        for (int i = 0; i < shaderTextures.length; ++i) shaderTextures[i] = RenderSystem.getShaderTexture(i);
        // The Vector3f references are kept as they are, so restore puts back the same objects that
        // were installed here.
        light0 = raster ? RenderSystem.shaderLightDirections[0] : null;
        light1 = raster ? RenderSystem.shaderLightDirections[1] : null;
        textures = new int[textureLimit][];
        for (int unit = 0; unit < textureLimit; ++unit) {
            int mask = textureMask(profile, unit);
            // The unit active at entry always has its 2D and array bindings saved, except under
            // LIQUID_COMPUTE. For example, DEBUG with GL_TEXTURE5 active gives unit 5 a mask of
            // TEX_2D | TEX_ARRAY, though textureMask returns 0.
            if (unit == active - GL_TEXTURE0 && profile != Profile.LIQUID_COMPUTE) {
                mask |= TEX_2D | TEX_ARRAY;
            }
            // Without sampler object support there is no sampler binding to read or write back.
            if (!samplers) {
                mask &= ~SAMPLER;
            }
            if (mask != 0) {
                int[] t = textures[unit] = new int[6];
                t[0] = mask;
                // Each query needs its unit to be active, so the active unit is switched here and
                // reset to the saved value after the loop.
                GL13C.glActiveTexture(GL_TEXTURE0 + unit);
                if ((mask & TEX_2D) != 0) t[1] = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
                if ((mask & TEX_3D) != 0) t[2] = GL11C.glGetInteger(GL_TEXTURE_BINDING_3D);
                if ((mask & TEX_BUFFER) != 0) t[3] = GL11C.glGetInteger(GL_TEXTURE_BINDING_BUFFER);
                if ((mask & SAMPLER) != 0) t[4] = GL32Compat.getActiveSamplerBinding();
                if ((mask & TEX_ARRAY) != 0) t[5] = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY);
            }
        }
        GL13C.glActiveTexture(active);

        if (raster) {
            read = GL11C.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            draw = GL11C.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            depth = GL11C.glIsEnabled(GL_DEPTH_TEST);
            depthWrite = GL11C.glGetBoolean(GL_DEPTH_WRITEMASK);
            depthFunc = GL11C.glGetInteger(GL_DEPTH_FUNC);
            cull = GL11C.glIsEnabled(GL_CULL_FACE);
            scissor = GL11C.glIsEnabled(GL_SCISSOR_TEST);
            GL11C.glGetIntegerv(GL_VIEWPORT, viewport);
            GL11C.glGetIntegerv(GL_SCISSOR_BOX, scissorBox);
            GL11C.glGetFloatv(GL_COLOR_CLEAR_VALUE, clearColor);
        } else {
            // Compute profiles never touch these values; restoreRaster is skipped for them.
            read = draw = depthFunc = 0;
            depth = depthWrite = cull = scissor = false;
        }

        // Number of draw buffers whose blend and color mask are saved. With indexed blend and 8
        // draw buffers: a shader pack gives 8, EFFECTS without a pack gives min(2, 8) = 2. Without
        // indexed blend it is 1; compute profiles get 0.
        int colorTargets = !raster ? 0 : indexedBlend ? (shaderPack ? drawBufferLimit : Math.min(2, drawBufferLimit)) : 1;
        blend = new int[colorTargets][7];
        colors = new boolean[colorTargets][4];
        int[] params = {GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_BLEND_SRC_ALPHA,
                GL_BLEND_DST_ALPHA, GL_BLEND_EQUATION_RGB, GL_BLEND_EQUATION_ALPHA};
        for (int i = 0; i < colorTargets; ++i) {
            // The enabled flag is always read per index, even when only index 0 is captured.
            blend[i][0] = GL30C.glIsEnabledi(GL_BLEND, i) ? 1 : 0;
            for (int j = 0; j < params.length; ++j) {
                // Without indexed blend the global value is read, which is the value GL reports
                // for every draw buffer.
                blend[i][j + 1] = indexedBlend ? GL30C.glGetIntegeri(params[j], i) : GL11C.glGetInteger(params[j]);
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer mask = stack.malloc(4);
                // The write mask is read per draw buffer into a stack buffer of four bytes, one
                // per RGBA channel.
                GL30C.glGetBooleani_v(GL_COLOR_WRITEMASK, i, mask);
                for (int j = 0; j < 4; ++j) colors[i][j] = mask.get(j) != 0;
            }
        }

        // Indexed uniform buffer bindings saved per profile, from index 0 upward: SMOKE 1, EFFECTS
        // 2, OCEAN 3.
        int uboCount = switch (profile) { case SMOKE -> 1; case EFFECTS -> 2; case OCEAN -> 3; default -> 0; };
        int ssboCount = switch (profile) { case LIQUID_COMPUTE -> 8; case EFFECTS -> 2; default -> 0; };
        // Storage buffer bindings are only read when GL 4.3 or ARB_shader_storage_buffer_object is
        // present.
        if (!caps.OpenGL43 && !caps.GL_ARB_shader_storage_buffer_object) ssboCount = 0;
        ubos = new long[uboCount][3];
        ssbos = new long[ssboCount][3];
        // -1 marks a generic binding that was not read, and close skips any value below zero.
        uniform = uboCount > 0 ? GL11C.glGetInteger(GL_UNIFORM_BUFFER_BINDING) : -1;
        storage = ssboCount > 0 ? GL11C.glGetInteger(GL_SHADER_STORAGE_BUFFER_BINDING) : -1;
        captureBuffers(ubos, GL_UNIFORM_BUFFER_BINDING, GL_UNIFORM_BUFFER_START, GL_UNIFORM_BUFFER_SIZE);
        captureBuffers(ssbos, GL_SHADER_STORAGE_BUFFER_BINDING, GL_SHADER_STORAGE_BUFFER_START, GL_SHADER_STORAGE_BUFFER_SIZE);
        boolean liquid = profile == Profile.LIQUID || profile == Profile.LIQUID_COMPUTE;
        // Indirect dispatch and draw bindings are saved only for liquid profiles, and only when
        // the matching feature is available.
        dispatch = liquid && (caps.OpenGL43 || caps.GL_ARB_compute_shader) ? GL11C.glGetInteger(GL_DISPATCH_INDIRECT_BUFFER_BINDING) : -1;
        indirect = liquid && (caps.OpenGL40 || caps.GL_ARB_draw_indirect) ? GL11C.glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING) : -1;

        // Image units 0 to 3 are saved for EFFECTS and FFT_COMPUTE when image load/store is
        // available.
        boolean imageStore = (profile == Profile.EFFECTS || profile == Profile.FFT_COMPUTE)
                && (caps.OpenGL42 || caps.GL_ARB_shader_image_load_store);
        images = new int[imageStore ? 4 : 0][6];
        int[] imageParams = {GL_IMAGE_BINDING_NAME, GL_IMAGE_BINDING_LEVEL, GL_IMAGE_BINDING_LAYERED,
                GL_IMAGE_BINDING_LAYER, GL_IMAGE_BINDING_ACCESS, GL_IMAGE_BINDING_FORMAT};
        for (int i = 0; i < images.length; ++i) {
            for (int j = 0; j < imageParams.length; ++j) {
                images[i][j] = GL30C.glGetIntegeri(imageParams[j], i);
            }
        }
        // Pushed only after every query has succeeded, so a throw while reading leaves the
        // previous scope on top.
        CURRENT.set(this);
    }

    /**
     * Chooses which binding kinds to save on a unit for a profile. For example, OCEAN on unit 26
     * gives TEX_3D | SAMPLER, and on unit 28 gives SAMPLER | TEX_ARRAY.
     */
    private static int textureMask(Profile profile, int unit) {
        return switch (profile) {
            // Parsed as unit < 12 || (LIQUID && unit == 25): MESH saves units 0 to 11, and LIQUID
            // also saves unit 25.
            case MESH, LIQUID -> unit < 12 || profile == Profile.LIQUID && unit == 25 ? TEX_2D | SAMPLER : 0;
            case SMOKE -> unit < 3 || unit == 13 || unit == 14 ? TEX_2D | SAMPLER
                    : unit == 15 ? TEX_BUFFER | SAMPLER : 0;
            case OCEAN -> unit == 26 ? TEX_3D | SAMPLER
                    : unit == 28 || unit == 29 ? SAMPLER | TEX_ARRAY
                    : unit < 12 || unit == 14 || unit == 27 || unit == 30 ? TEX_2D | SAMPLER : 0;
            case EFFECTS -> unit < 12 ? TEX_2D | TEX_3D | TEX_BUFFER | SAMPLER : 0;
            case FFT_COMPUTE -> unit < 4 ? SAMPLER | TEX_ARRAY : 0;
            case LIQUID_COMPUTE, DEBUG -> 0;
        };
    }

    /** Whether any scope on this thread's active scope stack uses the EFFECTS profile. */
    public static boolean hasEffectsScope() {
        for (GlStateSnapshot scope = CURRENT.get(); scope != null; scope = scope.previous) {
            if (scope.profile == Profile.EFFECTS) return true;
        }
        return false;
    }

    /**
     * For a zero binding, the offset and size queries are skipped and stay 0, which restoreBuffers
     * treats as unbinding.
     */
    private static void captureBuffers(long[][] values, int binding, int start, int size) {
        for (int i = 0; i < values.length; ++i) {
            values[i][0] = GL30C.glGetIntegeri(binding, i);
            if (values[i][0] == 0) continue;
            values[i][1] = GL32C.glGetInteger64i(start, i);
            values[i][2] = GL32C.glGetInteger64i(size, i);
        }
    }

    private static void restoreBuffers(long[][] values, int target) {
        for (int i = 0; i < values.length; ++i) {
            long[] v = values[i];
            // A nonzero name with a positive size is rebound as a range. Otherwise
            // glBindBufferBase is used, which binds the whole buffer, or clears the index when the
            // name is 0.
            if (v[0] != 0 && v[2] > 0) GL30C.glBindBufferRange(target, i, (int) v[0], v[1], v[2]);
            else GL30C.glBindBufferBase(target, i, (int) v[0]);
        }
    }

    private static void enable(int flag, boolean value) { if (value) GL11C.glEnable(flag); else GL11C.glDisable(flag); }

    @Override public void close() {
        // closed is set before restoring, so even a close that throws midway is not run again.
        if (closed) return;
        closed = true;
        try {
            // Raster state goes first; the rest of close then writes the program, VAO and buffer
            // bindings directly to GL.
            if (raster) restoreRaster();
            GL20C.glUseProgram(program);
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL_ARRAY_BUFFER, array);
            for (int unit = 0; unit < textures.length; ++unit) {
                int[] t = textures[unit];
                if (t == null) continue;
                GL13C.glActiveTexture(GL_TEXTURE0 + unit);
                if ((t[0] & TEX_2D) != 0) {
                    // Restore Minecraft's retained cache together with the live binding, so a later
                    // 2D bind is not skipped because the cache holds a stale texture id.
                    if (unit < 12) {
                        RenderSystem.activeTexture(GL_TEXTURE0 + unit);
                        RenderSystem.bindTexture(t[1]);
                    }
                    GL11C.glBindTexture(GL_TEXTURE_2D, t[1]);
                }
                if ((t[0] & TEX_3D) != 0) GL11C.glBindTexture(GL_TEXTURE_3D, t[2]);
                if ((t[0] & TEX_BUFFER) != 0) GL11C.glBindTexture(GL_TEXTURE_BUFFER, t[3]);
                if ((t[0] & SAMPLER) != 0) {
                    GL32Compat.bindSampler(unit, t[4]);
                    // Iris is told about each sampler put back on a unit, so its own sampler
                    // tracking matches the live binding.
                    if (StarterClient.iris) Iris.noteOceanSamplerBound(unit, t[4]);
                }
                if ((t[0] & TEX_ARRAY) != 0) GL11C.glBindTexture(GL_TEXTURE_2D_ARRAY, t[5]);
            }
            // The cache is reset first, then the raw GL unit, so the live active unit ends at the
            // value GL reported, whatever the cache held.
            RenderSystem.activeTexture(cachedActive);
            GL13C.glActiveTexture(active);
            restoreBuffers(ubos, GL_UNIFORM_BUFFER);
            // Indexed binds also change the generic binding point, so the saved generic binding is
            // put back after them.
            if (uniform >= 0) GL15C.glBindBuffer(GL_UNIFORM_BUFFER, uniform);
            restoreBuffers(ssbos, GL_SHADER_STORAGE_BUFFER);
            if (storage >= 0) GL15C.glBindBuffer(GL_SHADER_STORAGE_BUFFER, storage);
            if (dispatch >= 0) GL15C.glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, dispatch);
            if (indirect >= 0) GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirect);
            for (int i = 0; i < images.length; ++i) {
                int[] v = images[i];
                // The layered flag was saved as an int, so it is turned back into a boolean here.
                GLCompat.bindImageTexture(i, v[0], v[1], v[2] != 0, v[3], v[4], v[5]);
            }
            GL15C.glBindBuffer(GL_COPY_READ_BUFFER, copyRead);
            GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, copyWrite);
        } finally {
            // Runs even if a restore call throws, so the Iris flag and the thread's scope stack
            // are always put back.
            if (StarterClient.iris) Iris.setUsingTessellation(irisUsingTessellation);
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    private void restoreRaster() {
        // RenderSystem calls come first to update its cached state. The raw GL calls below then
        // force the live state, since RenderSystem may skip a call when its cache already matches.
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(depthWrite);
        RenderSystem.depthFunc(depthFunc);
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        else RenderSystem.disableScissor();
        if (blend[0][0] != 0) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        // RenderSystem only takes the blend function of draw buffer 0; the equations and the other
        // buffers are restored by the loop in this method.
        RenderSystem.blendFuncSeparate(blend[0][1], blend[0][2], blend[0][3], blend[0][4]);
        RenderSystem.colorMask(colors[0][0], colors[0][1], colors[0][2], colors[0][3]);
        RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        // The supplier returns the saved shader, which can be null if none was set when the scope
        // opened.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        RenderSystem.shaderLightDirections[0] = light0;
        RenderSystem.shaderLightDirections[1] = light1;
        for (int i = 0; i < shaderTextures.length; ++i) RenderSystem.setShaderTexture(i, shaderTextures[i]);
        // Clears the accessor's last program id and last applied shader, because close switches
        // the program with glUseProgram outside that cache.
        ShaderInstanceAccessor.physicsmod$setLastProgramId(-1);
        ShaderInstanceAccessor.physicsmod$setLastAppliedShader(null);
        GL30C.glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        GL30C.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
        GL11C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        enable(GL_DEPTH_TEST, depth);
        GL11C.glDepthMask(depthWrite);
        GL11C.glDepthFunc(depthFunc);
        enable(GL_CULL_FACE, cull);
        enable(GL_SCISSOR_TEST, scissor);
        // The scissor box is written even when scissoring is off, so a later enable uses the saved
        // rectangle.
        GL11C.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        for (int i = 0; i < blend.length; ++i) {
            int[] b = blend[i];
            if (b[0] != 0) GL30C.glEnablei(GL_BLEND, i); else GL30C.glDisablei(GL_BLEND, i);
            // Per-target calls are used only when per-target values were read; otherwise the
            // single global value goes back through the global calls.
            if (indexedBlend) {
                // The GL 4.0 core entry points are used when present; the ARB functions cover
                // contexts that only expose the extension, which indexedBlend already required.
                if (GL.getCapabilities().OpenGL40) {
                    GL40C.glBlendFuncSeparatei(i, b[1], b[2], b[3], b[4]);
                    GL40C.glBlendEquationSeparatei(i, b[5], b[6]);
                } else {
                    ARBDrawBuffersBlend.glBlendFuncSeparateiARB(i, b[1], b[2], b[3], b[4]);
                    ARBDrawBuffersBlend.glBlendEquationSeparateiARB(i, b[5], b[6]);
                }
            } else {
                GL14C.glBlendFuncSeparate(b[1], b[2], b[3], b[4]);
                GL20C.glBlendEquationSeparate(b[5], b[6]);
            }
            // The color mask is always written per draw buffer, matching the per-buffer read in
            // the constructor.
            GL30C.glColorMaski(i, colors[i][0], colors[i][1], colors[i][2], colors[i][3]);
        }
    }
}
