// Stand-in for Iris: the shadow pass (a mixin target here), with the shadow camera's matrices while it runs.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.renderer.SubmitNodeStorage;
import org.joml.Matrix4f;

public class ShadowRenderer {
    public static final Matrix4f MODELVIEW = new Matrix4f();
    public static final Matrix4f PROJECTION = new Matrix4f();
    /** True while the shadow pass draws. */
    public static boolean ACTIVE;

    private SubmitNodeStorage submitNodeStorage;
    private IrisRenderingPipeline pipeline;
    private boolean shouldRenderTranslucent;
}
