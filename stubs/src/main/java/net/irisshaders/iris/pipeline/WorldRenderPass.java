// Stand-in for Iris: a pass of the level drawn with pack programs (a mixin target here).
package net.irisshaders.iris.pipeline;

public class WorldRenderPass {
}
