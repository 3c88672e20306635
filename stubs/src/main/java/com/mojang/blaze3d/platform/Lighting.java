// Stand-in for the game's renderer: the light directions set up for what is drawn next.
package com.mojang.blaze3d.platform;

public class Lighting {
    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }

    private Entry current;

    public void setupFor(Entry entry) {
        current = entry;
    }

    /** Host side: the lighting last set up. */
    public Entry current() {
        return current;
    }
}
