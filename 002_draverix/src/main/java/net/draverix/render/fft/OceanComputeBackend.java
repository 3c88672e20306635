/*
 * Defines the set of GPU operations the ocean simulation uses, with creation and the availability
 * check both passing through to the OpenGL implementation. `Program` and `Bindings` are opaque
 * handles: an implementation receives back only the handles it returned from `compile` and
 * `createBindings`, and casts them to its own types in `dispatch`.
 */
package net.draverix.render.fft;

import net.draverix.render.gl.GpuBuffer;
import net.draverix.render.gl.GpuFence;
import net.draverix.render.gl.GpuFormat;
import net.draverix.render.gl.GpuSampler;
import net.draverix.render.gl.GpuTexture;
import net.draverix.render.gl.GpuTextureView;

interface OceanComputeBackend extends AutoCloseable {
    static OceanComputeBackend create() {
        return new GlOceanComputeBackend();
    }

    static String unavailableReason() {
        return GlOceanComputeBackend.unavailableReason();
    }

    GpuFormat intermediateFormat();

    Program compile(String kernel, int resolution);

    void resetBindings(int textureArrayCount);

    Bindings createBindings(GpuTextureView[] sampledArrays,
                            GpuTextureView[] writableImages,
                            GpuSampler sampler);

    void beginFrame();

    void dispatch(Program program,
                  Bindings bindings,
                  OceanComputeParameters parameters,
                  int groupsX,
                  int groupsY,
                  int groupsZ);

    void computeBarrier();

    void clear(GpuTexture texture, float red, float green, float blue, float alpha);

    void generateMipmaps(GpuTexture texture);

    void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer);

    /**
     * When readback is requested, the returned fence lets the caller wait for the copied data;
     * without a request the OpenGL implementation returns null.
     */
    GpuFence endFrame(boolean requestReadbackFence);

    void waitIdle();

    @Override
    void close();

    interface Program extends AutoCloseable {
        @Override
        void close();
    }

    interface Bindings {
    }
}
