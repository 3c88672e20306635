// Stand-in for Iris: keeps the level's active rendering pipeline (none until a pack is loaded).
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private Object pipeline;

    public Object getPipelineNullable() {
        return pipeline;
    }

    /** Host side: the pipeline a loaded pack made, or null. */
    public void setPipeline(Object pipeline) {
        this.pipeline = pipeline;
    }
}
