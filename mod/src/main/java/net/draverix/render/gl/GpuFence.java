/*
 * Inserts a sync object into the GL command stream and lets callers wait, with a nanosecond
 * timeout, for all earlier commands to finish; a closed fence counts as finished.
 */
package net.draverix.render.gl;

import static org.lwjgl.opengl.GL32C.*;

public final class GpuFence implements AutoCloseable {
    private long sync;

    public GpuFence() {
        this.sync = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        if (this.sync == 0) {
            throw new IllegalStateException("Unable to create GPU fence");
        }
    }

    public boolean awaitCompletion(final long timeoutNS) {
        if (this.sync == 0) {
            return true;
        }

        // The flush bit pushes the fence to the GPU so the wait cannot stall on unsubmitted
        // commands.
        final int status = glClientWaitSync(this.sync, GL_SYNC_FLUSH_COMMANDS_BIT, timeoutNS);
        if (status == GL_WAIT_FAILED) {
            throw new IllegalStateException("GPU fence wait failed");
        }

        return status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED;
    }

    @Override
    public void close() {
        if (this.sync != 0) {
            glDeleteSync(this.sync);
            this.sync = 0;
        }
    }
}
