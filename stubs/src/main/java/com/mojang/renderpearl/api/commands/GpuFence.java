// Stand-in for the game's render device API: a fence over the commands submitted before it.
package com.mojang.renderpearl.api.commands;

public class GpuFence implements AutoCloseable {
    /** Whether the commands before the fence are done, waiting at most the timeout in nanoseconds; here they always are. */
    public boolean awaitCompletion(long timeoutNanos) {
        return true;
    }

    @Override
    public void close() {
    }
}
