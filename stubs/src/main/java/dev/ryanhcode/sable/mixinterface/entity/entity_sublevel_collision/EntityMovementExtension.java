// Stand-in for Sable: an entity that knows the sub-level it moves with.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();
}
