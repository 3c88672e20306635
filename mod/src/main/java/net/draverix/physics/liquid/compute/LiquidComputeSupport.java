/*
 * Decides whether the current OpenGL context can run liquid compute by checking features and
 * implementation limits in a fixed order, and gives the first failing check as the reason. The
 * result is cached against the identity of the GLCapabilities object, so a different capabilities
 * object causes a new query. A failed backend start can overwrite the cache with an unsupported
 * result, which stays until the capabilities object changes.
 */
package net.draverix.physics.liquid.compute;

import com.mojang.logging.LogUtils;

import net.draverix.opengl.GL32Compat;
import net.draverix.physics.smoke.volumetric.GLCompat;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;

public final class LiquidComputeSupport {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int REQUIRED_STORAGE_BINDINGS = 8;
    /**
     * 12 KiB, that is 12,288 bytes of compute shared memory.
     */
    private static final int REQUIRED_SHARED_MEMORY_BYTES = 12 * 1_024;
    private static final int REQUIRED_PUSH_CONSTANT_BYTES = 128;
    private static final long REQUIRED_STORAGE_BUFFER_BYTES = 128L * 1_024L * 1_024L;
    /**
     * 16,384 groups of 256 threads allow 4,194,304 invocations per dispatch, the same as the
     * particle cap in VolumeWaterController.
     */
    private static final int REQUIRED_GROUP_COUNT_X = 16_384;

    /**
     * Cache key compared by reference; volatile so the unlocked fast path sees writes made under
     * the lock.
     */
    private static volatile GLCapabilities checkedCapabilities;
    private static volatile Availability cachedAvailability;

    public record Availability(boolean supported, String reason) {
        private static Availability supportedResult() {
            return new Availability(true, "");
        }

        private static Availability unsupported(String reason) {
            return new Availability(false, reason);
        }
    }

    private LiquidComputeSupport() {
    }

    public static boolean isSupported() {
        return availability().supported();
    }

    public static Availability availability() {
        GLCapabilities capabilities = capabilities();
        Availability cached = cachedAvailability;
        // Fast path without locking; the test is repeated under the lock because another thread
        // may have filled the cache in between.
        if (capabilities == checkedCapabilities && cached != null) {
            return cached;
        }
        synchronized (LiquidComputeSupport.class) {
            if (capabilities != checkedCapabilities || cachedAvailability == null) {
                checkedCapabilities = capabilities;
                cachedAvailability = query(capabilities);
            }
            return cachedAvailability;
        }
    }

    static void reportInitializationFailure(Throwable throwable) {
        String detail = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        if (detail == null || detail.isBlank()) {
            detail = throwable.getClass().getSimpleName();
        }
        detail = detail.replace('\n', ' ').replace('\r', ' ').trim();
        // Trims to 180 characters: a 200-character message keeps 177 characters plus "...".
        if (detail.length() > 180) {
            detail = detail.substring(0, 177) + "...";
        }
        synchronized (LiquidComputeSupport.class) {
            // Keyed on the current capabilities so availability() returns this result instead of
            // querying again.
            checkedCapabilities = capabilities();
            cachedAvailability = Availability.unsupported(
                    "Liquid compute initialization failed: " + detail);
        }
        LOGGER.warn("Disabling liquid compute after initialization failure", throwable);
    }

    private static Availability query(GLCapabilities capabilities) {
        try {
            return queryOpenGl();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("Unable to query liquid compute support", exception);
            return Availability.unsupported("OpenGL compute support could not be queried safely");
        }
    }

    private static Availability queryOpenGl() {
        GLCompat.Features features = GLCompat.features();
        if (!GL32Compat.supportsInstancedArrays()) {
            return Availability.unsupported(
                    "Instanced arrays require OpenGL 3.3 or GL_ARB_instanced_arrays");
        }
        // Indirect drawing is accepted from OpenGL 4.0 core or from GL_ARB_draw_indirect.
        if (!GL.getCapabilities().OpenGL40 && !GL.getCapabilities().GL_ARB_draw_indirect) {
            return Availability.unsupported("OpenGL indirect drawing is unavailable");
        }
        if (!features.compute || !features.shaderStorageBuffer || !features.imageLoadStore) {
            return Availability.unsupported(
                    "OpenGL compute shaders, storage buffers, or memory barriers are unavailable");
        }
        // Needs 256 invocations per workgroup in total and 256 along x.
        if (GL11C.glGetInteger(GL43C.GL_MAX_COMPUTE_WORK_GROUP_INVOCATIONS) < 256
                || GL30C.glGetIntegeri(GL43C.GL_MAX_COMPUTE_WORK_GROUP_SIZE, 0) < 256) {
            return Availability.unsupported("OpenGL does not provide 256-thread compute workgroups");
        }
        if (GL30C.glGetIntegeri(GL43C.GL_MAX_COMPUTE_WORK_GROUP_COUNT, 0) < REQUIRED_GROUP_COUNT_X) {
            return Availability.unsupported("OpenGL's compute dispatch limit is too small");
        }
        // Both the total storage-buffer bindings and the compute-stage storage blocks must reach
        // eight, the slots the GL backend clears after each submit.
        if (GL11C.glGetInteger(GL43C.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS) < REQUIRED_STORAGE_BINDINGS
                || GL11C.glGetInteger(GL43C.GL_MAX_COMPUTE_SHADER_STORAGE_BLOCKS) < REQUIRED_STORAGE_BINDINGS) {
            return Availability.unsupported("OpenGL does not provide eight compute storage-buffer bindings");
        }
        if (GL11C.glGetInteger(GL43C.GL_MAX_COMPUTE_SHARED_MEMORY_SIZE)
                < REQUIRED_SHARED_MEMORY_BYTES) {
            return Availability.unsupported("OpenGL's compute shared-memory limit is too small");
        }
        // 128 MiB is 134,217,728 bytes; the 64-bit query is used because block sizes can exceed
        // the int range.
        if (GL32C.glGetInteger64(GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE) < REQUIRED_STORAGE_BUFFER_BYTES) {
            return Availability.unsupported("OpenGL does not provide 128 MB storage buffers");
        }
        return Availability.supportedResult();
    }

    private static GLCapabilities capabilities() {
        return GL.getCapabilities();
    }
}
