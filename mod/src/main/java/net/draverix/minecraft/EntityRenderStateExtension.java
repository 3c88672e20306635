package net.draverix.minecraft;

import net.minecraft.world.entity.Entity;

/**
 * Implemented by an entity's render state (MixinEntityRenderState): the entity it was extracted from.
 */
public interface EntityRenderStateExtension {
    Entity physicsmod$getEntity();

    void physicsmod$setEntity(Entity entity);
}
