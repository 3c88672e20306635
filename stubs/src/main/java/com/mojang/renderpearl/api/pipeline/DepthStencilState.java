// Stand-in for the game's render device API: depth test and write settings.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(boolean depthTest, boolean depthWrite) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
}
