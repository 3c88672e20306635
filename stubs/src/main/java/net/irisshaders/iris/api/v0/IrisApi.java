// Stand-in for Iris: its public API, answered from the pipeline manager and the shadow pass.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderer;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** A shader pack is in use when the active pipeline is a pack's. */
    public boolean isShaderPackInUse() {
        return Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline;
    }

    public boolean isRenderingShadowPass() {
        return ShadowRenderer.ACTIVE;
    }
}
