// Stand-in for Iris: the shader pack rendering pipeline (a mixin target here), in one phase of the level at a time.
package net.irisshaders.iris.pipeline;

public class IrisRenderingPipeline {
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;

    public WorldRenderingPhase getPhase() {
        return phase;
    }

    public void setPhase(WorldRenderingPhase phase) {
        this.phase = phase;
    }
}
