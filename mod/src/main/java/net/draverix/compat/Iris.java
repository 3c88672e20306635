package net.draverix.compat;

/** What the mod asks of Iris. Without the Iris API on the class path no shader pack extends the level and no shadow pass runs. */
public class Iris {
    public static boolean isExtending() {
        return false;
    }

    public static boolean isShadowPass() {
        return false;
    }
}
