package net.draverix.compat;

/** What the mod asks of OptiFine. Without it no shadow pass runs. */
public class Optifine {
    public static boolean isShadowPass() {
        return false;
    }

    /** Without OptiFine no shader pack is in use. */
    public static boolean isUsingShadersNoInternal() {
        return false;
    }

    public static void setShadowMatrices(net.draverix.render.MainRenderer renderer) {
    }

    /** The shader pack's material id of the block; 0 without OptiFine. */
    public static int getMaterialID(net.minecraft.world.level.block.state.BlockState state) {
        return 0;
    }
}
