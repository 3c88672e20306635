/*
 * Creates a GL sampler object through GL32Compat and fixes its wrap and filter modes at
 * construction; close() deletes it.
 */
package net.draverix.render.gl;

import net.draverix.opengl.GL32Compat;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL12C.*;

public final class GpuSampler implements AutoCloseable {
    /**
     * A field initializer, so the handle already exists when the constructor body sets its
     * parameters.
     */
    public final int handle = GL32Compat.genSampler();

    public GpuSampler(final AddressMode s, final AddressMode t, final AddressMode r, final FilterMode min, final FilterMode mag) {
        // Each address mode maps REPEAT to GL_REPEAT and any other value to GL_CLAMP_TO_EDGE; each
        // filter mode maps LINEAR to GL_LINEAR and anything else to GL_NEAREST.
        GL32Compat.samplerParameteri(this.handle, GL_TEXTURE_WRAP_S, s == AddressMode.REPEAT ? GL_REPEAT : GL_CLAMP_TO_EDGE);
        GL32Compat.samplerParameteri(this.handle, GL_TEXTURE_WRAP_T, t == AddressMode.REPEAT ? GL_REPEAT : GL_CLAMP_TO_EDGE);
        GL32Compat.samplerParameteri(this.handle, GL_TEXTURE_WRAP_R, r == AddressMode.REPEAT ? GL_REPEAT : GL_CLAMP_TO_EDGE);
        GL32Compat.samplerParameteri(this.handle, GL_TEXTURE_MIN_FILTER, min == FilterMode.LINEAR ? GL_LINEAR : GL_NEAREST);
        GL32Compat.samplerParameteri(this.handle, GL_TEXTURE_MAG_FILTER, mag == FilterMode.LINEAR ? GL_LINEAR : GL_NEAREST);
    }

    @Override
    public void close() {
        GL32Compat.deleteSampler(this.handle);
    }
}
