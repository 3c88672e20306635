/*
 * Carries out the ocean compute operations on OpenGL compute shaders. `unavailableReason` checks
 * feature support and unit limits before anything is created. `compile` fills the FFT size into
 * shader templates, `createBindings` captures three sampled arrays and four image outputs, and
 * `dispatch` binds them to units 0 to 2 and image units 0 to 3 before launching. Barriers, mipmap
 * generation and readback keep image writes visible to later reads, and `endFrame` unbinds the
 * compute samplers and, if asked, returns a fence for readback.
 */
package net.draverix.render.fft;

import java.util.Map;

import net.draverix.render.gl.CommandEncoder;
import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuDevice;
import net.draverix.render.gl.GpuFence;
import net.draverix.render.gl.GpuFormat;
import net.draverix.render.gl.GpuSampler;
import net.draverix.render.gl.GpuTexture;
import net.draverix.render.gl.GpuTextureView;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

final class GlOceanComputeBackend implements OceanComputeBackend {
    private static final int REQUIRED_FRAGMENT_TEXTURE_UNITS = 8;
    private static final int REQUIRED_VERTEX_TEXTURE_UNITS = 6;
    private static final int REQUIRED_COMPUTE_TEXTURE_UNITS = 3;
    private static final int REQUIRED_COMPUTE_IMAGE_UNITS = 4;

    static String unavailableReason() {
        String reason = OceanGlCompat.features().unavailableReason();
        if (reason != null) {
            return reason;
        }
        // At least 31 combined units are required so that units 28 to 30, which the ocean renderer
        // binds for mesh shaders, exist.
        if (GL11C.glGetInteger(GL20C.GL_MAX_TEXTURE_IMAGE_UNITS)
                < REQUIRED_FRAGMENT_TEXTURE_UNITS
                || GL11C.glGetInteger(GL20C.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS)
                < REQUIRED_VERTEX_TEXTURE_UNITS
                || GL11C.glGetInteger(GL20C.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)
                < 31) {
            return "the active OpenGL context exposes too few texture units for the ocean bindings";
        }
        if (GL11C.glGetInteger(GL43C.GL_MAX_COMPUTE_TEXTURE_IMAGE_UNITS)
                < REQUIRED_COMPUTE_TEXTURE_UNITS
                || GL11C.glGetInteger(GL43C.GL_MAX_COMPUTE_IMAGE_UNIFORMS)
                < REQUIRED_COMPUTE_IMAGE_UNITS) {
            return "the active OpenGL context exposes too few compute image units";
        }
        return null;
    }

    @Override
    public GpuFormat intermediateFormat() {
        return GpuFormat.RG16_FLOAT;
    }

    @Override
    public Program compile(String kernel, int resolution) {
        // `FFT_PASSES` is log2 of the resolution for powers of two; for example, 256 has 8
        // trailing zeros, which gives 8 passes.
        return FftShaderProgram.compute(
                "/assets/physicsmod/shaders/fft_ocean/" + kernel + ".comp",
                Map.of("{{FFT_SIZE}}", Integer.toString(resolution),
                        "{{FFT_PASSES}}", Integer.toString(
                                Integer.numberOfTrailingZeros(resolution))));
    }

    @Override
    public void resetBindings(int count) {
        // Sampler units are unbound once in endFrame.
    }

    @Override
    public Bindings createBindings(GpuTextureView[] sampled,
                                   GpuTextureView[] writable,
                                   GpuSampler sampler) {
        // Exactly three sampled arrays and four images are required, matching the unit counts that
        // `dispatch` binds and `endFrame` unbinds.
        if (sampled.length != REQUIRED_COMPUTE_TEXTURE_UNITS || writable.length != REQUIRED_COMPUTE_IMAGE_UNITS) {
            throw new IllegalArgumentException(
                    "FFT compute bindings must contain three sampled and four writable images");
        }
        // The arrays are cloned so that later changes by the caller do not alter bindings already
        // created.
        return new GlBindings(
                sampled.clone(), writable.clone(), sampler);
    }

    @Override
    public void beginFrame() {
    }

    @Override
    public void dispatch(Program program,
                         Bindings bindings,
                         OceanComputeParameters parameters,
                         int groupsX,
                         int groupsY,
                         int groupsZ) {
        FftShaderProgram shader = (FftShaderProgram) program;
        GlBindings resources = (GlBindings) bindings;
        // The program is made current before its parameters are applied and its resources bound.
        shader.use();
        parameters.apply(shader);
        for (int unit = 0; unit < resources.sampled.length; unit++) {
            GpuTexture texture = resources.sampled[unit].texture();
            OceanGlCompat.bindTextureUnit(unit, GL30C.GL_TEXTURE_2D_ARRAY,
                    texture.handle());
            OceanGlCompat.bindSampler(unit, resources.sampler.handle);
        }
        for (int unit = 0; unit < resources.writable.length; unit++) {
            GpuTexture texture = resources.writable[unit].texture();
            // Each whole texture is bound layered at level 0 for write-only access in its own
            // internal format.
            OceanGlCompat.bindImageTexture(unit, texture.handle(), 0, true, 0,
                    GL15C.GL_WRITE_ONLY, texture.format.internal);
        }
        OceanGlCompat.dispatchCompute(groupsX, groupsY, groupsZ);
    }

    @Override
    public void computeBarrier() {
        // Image writes from earlier dispatches become visible to later image loads and texture
        // fetches.
        OceanGlCompat.memoryBarrier(GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT
                | GL42C.GL_TEXTURE_FETCH_BARRIER_BIT);
    }

    @Override
    public void clear(GpuTexture texture, float red, float green, float blue, float alpha) {
        // Level 0 of every layer is cleared, and the mip levels are then regenerated so that they
        // match the cleared data.
        OceanGlCompat.clearTexture2DArray(texture.handle(), 0, GL11C.GL_RGBA,
                GL11C.GL_FLOAT, red, green, blue, alpha,
                texture.width, texture.height, texture.depth);
        OceanGlCompat.generateMipmap(GL30C.GL_TEXTURE_2D_ARRAY, texture.handle());
    }

    @Override
    public void generateMipmaps(GpuTexture texture) {
        // The first barrier makes prior image writes visible to mipmap generation; the second
        // makes the new levels visible to later sampling.
        OceanGlCompat.memoryBarrier(GL42C.GL_TEXTURE_UPDATE_BARRIER_BIT);
        OceanGlCompat.generateMipmap(GL30C.GL_TEXTURE_2D_ARRAY, texture.handle());
        OceanGlCompat.memoryBarrier(GL42C.GL_TEXTURE_FETCH_BARRIER_BIT);
    }

    @Override
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer) {
        // The current texture, pack buffer and pack parameters are saved so the `finally` block
        // can restore them even if the read fails.
        OceanGlCompat.memoryBarrier(GL42C.GL_TEXTURE_UPDATE_BARRIER_BIT);
        int previousTexture = GL11C.glGetInteger(GL30C.GL_TEXTURE_BINDING_2D_ARRAY);
        int previousBuffer = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        int previousAlignment = GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT);
        int previousRowLength = GL11C.glGetInteger(GL11C.GL_PACK_ROW_LENGTH);
        int previousSkipPixels = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_PIXELS);
        int previousSkipRows = GL11C.glGetInteger(GL11C.GL_PACK_SKIP_ROWS);
        int previousImageHeight = GL11C.glGetInteger(GL12C.GL_PACK_IMAGE_HEIGHT);
        int previousSkipImages = GL11C.glGetInteger(GL12C.GL_PACK_SKIP_IMAGES);
        int previousSwapBytes = GL11C.glGetInteger(GL11C.GL_PACK_SWAP_BYTES);
        try {
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, texture.handle());
            // With these pack settings the rows are tightly packed and nothing is skipped. RGBA
            // half floats take 8 bytes per texel, so a 256×256 texture with 4 layers fills
            // 2,097,152 bytes starting at buffer offset 0.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 2);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL12C.GL_PACK_IMAGE_HEIGHT, 0);
            GL11C.glPixelStorei(GL12C.GL_PACK_SKIP_IMAGES, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_SWAP_BYTES, 0);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, buffer.handle());
            GL11C.glGetTexImage(GL30C.GL_TEXTURE_2D_ARRAY, 0,
                    GL11C.GL_RGBA, GL30C.GL_HALF_FLOAT, 0L);
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, previousBuffer);
            GL11C.glBindTexture(GL30C.GL_TEXTURE_2D_ARRAY, previousTexture);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, previousAlignment);
            GL11C.glPixelStorei(GL11C.GL_PACK_ROW_LENGTH, previousRowLength);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_PIXELS, previousSkipPixels);
            GL11C.glPixelStorei(GL11C.GL_PACK_SKIP_ROWS, previousSkipRows);
            GL11C.glPixelStorei(GL12C.GL_PACK_IMAGE_HEIGHT, previousImageHeight);
            GL11C.glPixelStorei(GL12C.GL_PACK_SKIP_IMAGES, previousSkipImages);
            GL11C.glPixelStorei(GL11C.GL_PACK_SWAP_BYTES, previousSwapBytes);
        }
    }

    @Override
    public GpuFence endFrame(boolean fenceReadback) {
        OceanGlCompat.resetActiveTexture();
        // Only units 0 to 2 are unbound, the ones that `dispatch` gave samplers.
        for (int unit = 0; unit < REQUIRED_COMPUTE_TEXTURE_UNITS; unit++) {
            OceanGlCompat.unbindSampler(unit);
        }
        FftOceanRenderer.requestEncoderCacheReset();
        if (!fenceReadback) {
            return null;
        }
        // The fence is created before submitting, so it completes once the work recorded so far
        // has finished.
        CommandEncoder encoder = GpuDevice.INSTANCE.createCommandEncoder();
        GpuFence fence = encoder.createFence();
        encoder.submit();
        return fence;
    }

    @Override
    public void waitIdle() {
        // Blocks until all issued GL commands have completed.
        GL11C.glFinish();
    }

    @Override
    public void close() {
        FftOceanRenderer.requestEncoderCacheReset();
    }

    private record GlBindings(GpuTextureView[] sampled,
                              GpuTextureView[] writable,
                              GpuSampler sampler) implements Bindings {
    }
}
