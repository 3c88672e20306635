// Stand-in for Minecraft: a named key mapping in a category, bound to a key (a key code of -1
// leaves it unbound).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = keyCode == InputConstants.UNKNOWN.getValue() ? InputConstants.UNKNOWN : new InputConstants.Key(keyCode);
    }

    private boolean down;

    public boolean isDown() {
        return down;
    }

    /** Host side: the key is held or released. */
    public void setDown(boolean down) {
        this.down = down;
    }
}
