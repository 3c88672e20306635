// Stand-in for Iris: the shader pack rendering pipeline (a mixin target here).
package net.irisshaders.iris.pipeline;

public class IrisRenderingPipeline {
}
