/*
 * Holds shared colour constants for the settings screens. Each is packed once with ARGB.color,
 * whose arguments are alpha first, then red, green and blue.
 */
package net.draverix.physics.settings.ux;

import net.minecraft.util.ARGB;

public class BaseColors {

    public static final int HIGHLIGHT_COLOR = ARGB.color(255, 117, 255, 0);
    public static final int DISABLED_COLOR = ARGB.color(255, 255, 91, 60);
    /**
     * An alpha of 170 out of 255 makes the backdrop and inactive fills about two-thirds opaque.
     */
    public static final int BACKGROUND_COLOR = ARGB.color(170, 0, 0, 0);
    public static final int INACTIVE_COLOR = ARGB.color(170, 70, 70, 70);
    public static final int BAR_COLOR = ARGB.color(255, 210, 210, 210);
    public static final int WARNING_COLOR = ARGB.color(255, 255, 224, 0);

}
