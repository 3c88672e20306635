// Stand-in for the game's OpenGL backend: the command encoder; fences are OpenGL sync objects, submit flushes.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.function.Consumer;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;

public class GlCommandEncoder extends CommandEncoder {
    /** The pipeline and program bound by the last draw; a draw with the same ones skips binding them. */
    private GlRenderPipeline lastPipeline;
    private GlProgram lastProgram;

    public GlCommandEncoder(Consumer<RenderPass> passes) {
        super(passes);
    }

    @Override
    public GpuFence createFence() {
        long sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        return new GpuFence() {
            private boolean closed;

            @Override
            public boolean awaitCompletion(long timeoutNanos) {
                int result = GL32C.glClientWaitSync(sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, timeoutNanos);
                return result == GL32C.GL_ALREADY_SIGNALED || result == GL32C.GL_CONDITION_SATISFIED;
            }

            @Override
            public void close() {
                if (!closed) GL32C.glDeleteSync(sync);
                closed = true;
            }
        };
    }

    @Override
    public void submit() {
        GL11C.glFlush();
        super.submit();
    }
}
