// Stand-in for the game's render device API: a resource could not be allocated.
package com.mojang.renderpearl.api.device;

public class GpuOutOfMemoryException extends RuntimeException {
    public GpuOutOfMemoryException(String message) {
        super(message);
    }
}
