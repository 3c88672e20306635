// Stand-in for Iris: a compiled pipeline that draws with a pack program.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;

public record IrisRenderPipeline(ExtendedShader shader) {
}
