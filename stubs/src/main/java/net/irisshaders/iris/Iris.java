// Stand-in for Iris: the mod's entry, holding the pipeline manager.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;

public class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }
}
