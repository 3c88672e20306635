// Stand-in for the game's render device: the backend (OpenGL, Vulkan, or here in memory) behind the frontend device.
package com.mojang.renderpearl.backend.api;

public interface GpuDeviceBackend {
}
