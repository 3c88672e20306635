// Stand-in for Sable: a level whose sub-level poses come from a pushed supplier.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import java.util.function.Function;

import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface LevelPoseProviderExtension {
    void sable$pushPoseSupplier(Function<Object, Pose3dc> supplier);

    void sable$popPoseSupplier();
}
