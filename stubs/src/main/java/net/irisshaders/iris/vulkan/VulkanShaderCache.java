// Stand-in for Iris: the Vulkan shader library cache (a mixin target here).
package net.irisshaders.iris.vulkan;

public class VulkanShaderCache {
}
