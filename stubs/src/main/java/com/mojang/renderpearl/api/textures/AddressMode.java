// Stand-in for the game's render device API: texture address modes.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
