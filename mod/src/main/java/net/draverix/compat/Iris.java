package net.draverix.compat;

/** What the mod asks of Iris. Without the Iris API on the class path no shader pack extends the level and no shadow pass runs. */
public class Iris {
    public static boolean isExtending() {
        return false;
    }

    public static boolean isShadowPass() {
        return false;
    }

    /** Shadow matrices come from Iris's shadow pass, which never runs without Iris. */
    public static void setShadowMatrices(net.draverix.render.MainRenderer renderer) {
    }

    public static void setRenderingPipelineToEntities(net.draverix.render.MainRenderer renderer) {
    }
}
