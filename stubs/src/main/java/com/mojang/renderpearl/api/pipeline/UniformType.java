// Stand-in for the game's render device API: kinds of uniform.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
