package net.draverix.mixins.fire;

import net.draverix.minecraft.EntityRenderStateExtension;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** A render state keeps the entity it was extracted from (set by MixinEntityRenderer), for mob fire. */
@Mixin(EntityRenderState.class)
public class MixinEntityRenderState implements EntityRenderStateExtension {
    @Unique
    private Entity physicsmod$entity;

    @Override
    public Entity physicsmod$getEntity() {
        return physicsmod$entity;
    }

    @Override
    public void physicsmod$setEntity(Entity entity) {
        physicsmod$entity = entity;
    }
}
