/*
 * Declares the compute operations the FFT ocean needs from a graphics device, and picks the
 * implementation that matches the active device backend. create builds a Vulkan or OpenGL
 * implementation by inspecting the frontend device's backend. unavailableReason answers whether
 * the ocean can run without building anything, and caches that answer per backend instance under a
 * lock. Programs and bindings are opaque handles that only the backend which made them can use.
 */
package net.draverix.render.fft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

/// Backend-independent compute operations for the FFT ocean.
///
/// Concrete implementations exist for Minecraft's OpenGL and Vulkan backends.
interface OceanComputeBackend extends AutoCloseable {
    /**
     * An opaque compiled kernel. Each backend casts it back to its own type, so a program must not
     * be passed to a different backend.
     */
    interface Program extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * An opaque resource set from createBindings, bound by the same rule: only the backend that
     * made it may use it.
     */
    interface Bindings {
    }

    /**
     * Reads the backend field through the frontend device; the cast assumes RenderSystem's device
     * is a FrontendGpuDevice.
     */
    static GpuDeviceBackend activeMinecraftBackend() {
        return ((FrontendGpuDevice) RenderSystem.getDevice()).backend;
    }

    /**
     * Vulkan is tested first, and any backend other than Vulkan or OpenGL throws instead of
     * falling back.
     */
    static OceanComputeBackend create() {
        GpuDeviceBackend backend = activeMinecraftBackend();
        if (backend instanceof VulkanDevice vulkan) {
            return new VulkanOceanComputeBackend(vulkan);
        }
        if (backend instanceof GlDevice) {
            return new GlOceanComputeBackend();
        }
        throw new IllegalStateException("Unsupported Minecraft graphics backend: " + backend.getClass().getName());
    }

    static String unavailableReason() {
        // Locking on the holder class keeps backend and reason in step. The cached answer is
        // reused only while the active backend is the identical object, so a device switch
        // recomputes it. A null reason, meaning available, is cached as well.
        synchronized (Availability.class) {
            GpuDeviceBackend backend = activeMinecraftBackend();
            if (Availability.backend == backend) {
                return Availability.reason;
            }

            String reason;
            if (backend instanceof VulkanDevice vulkan) {
                reason = VulkanOceanComputeBackend.unavailableReason(vulkan);
            } else if (backend instanceof GlDevice) {
                reason = GlOceanComputeBackend.unavailableReason();
            } else {
                reason = "the active Minecraft graphics backend is not OpenGL or Vulkan";
            }
            Availability.backend = backend;
            Availability.reason = reason;
            return reason;
        }
    }

    GpuFormat intermediateFormat();

    Program compile(String kernel, int resolution);

    void resetBindings(int count);

    /// Layout contract: the first three bindings are sampled 2D array textures. The
    /// next four are writable 2D array textures. The sampler is bound to the
    /// three read-only textures only.
    Bindings createBindings(GpuTextureView[] sampledTextures, GpuTextureView[] writableTextures,
            GpuSampler sampler);

    void beginFrame();

    void dispatch(
            Program program,
            Bindings bindings,
            OceanComputeParameters parameters,
            int groupCountX,
            int groupCountY,
            int groupCountZ
    );

    void computeBarrier();

    void clear(GpuTexture texture, float red, float green, float blue, float alpha);

    void generateMipmaps(GpuTexture texture);

    void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer);

    GpuFence endFrame(boolean createFence);

    void waitIdle();

    @Override
    void close();

    /**
     * Stores the last backend checked and its reason; these fields are touched only inside the
     * synchronized block of unavailableReason.
     */
    final class Availability {
        private static GpuDeviceBackend backend;
        private static String reason;

        private Availability() {
        }
    }
}
