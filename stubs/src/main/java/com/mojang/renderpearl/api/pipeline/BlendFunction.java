// Stand-in for the game's render device API: blend settings.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    LIGHTNING,
    ADDITIVE,
    TRANSLUCENT,
    TRANSLUCENT_PREMULTIPLIED_ALPHA
}
