package net.draverix.compat;

/** What the mod asks of OptiFine. Without it no shadow pass runs. */
public class Optifine {
    public static boolean isShadowPass() {
        return false;
    }
}
