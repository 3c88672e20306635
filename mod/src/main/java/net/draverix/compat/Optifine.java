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

    /** Turns OptiFine's water shader back on after the mod's drawing; nothing to do without OptiFine. */
    public static void useWaterShader() {
    }

    /** The shader pack's material id of the block; 0 without OptiFine. */
    public static int getMaterialID(net.minecraft.world.level.block.state.BlockState state) {
        return 0;
    }
}
