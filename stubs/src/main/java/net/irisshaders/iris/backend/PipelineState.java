// Stand-in for Iris: the state a pack pipeline is drawn with, here its vertex formats.
package net.irisshaders.iris.backend;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;

public record PipelineState(List<VertexFormat> vertexFormats) {
}
