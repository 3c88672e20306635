// Stand-in for Iris: a pack pipeline on Vulkan, the state it is built for and its shader library (mixin targets here).
package net.irisshaders.iris.vulkan;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;

public class VulkanGraphicsPipeline {
    public record WorldState(List<VertexFormat> vertexFormats) {
    }

    public static class ShaderLibrary {
    }
}
