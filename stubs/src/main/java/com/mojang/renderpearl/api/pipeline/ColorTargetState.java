// Stand-in for the game's render device API: blend and write mask of one colour target.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), 15);
    }
}
