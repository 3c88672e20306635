// Stand-in for Minecraft: the common button texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * These are literal English texts here, while the game's are translatable keys.
     */
    public static final Component GUI_DONE = Component.literal("Done");
    public static final Component GUI_CANCEL = Component.literal("Cancel");
    public static final Component GUI_YES = Component.literal("Yes");
    public static final Component GUI_NO = Component.literal("No");
}
