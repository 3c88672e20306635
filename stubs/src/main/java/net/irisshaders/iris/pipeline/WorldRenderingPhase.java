// Stand-in for Iris: which part of the level is being drawn.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE,
    TERRAIN_TRANSLUCENT,
    ENTITIES
}
