// Stand-in for Minecraft: an entity's renderer; it extracts the entity's render state each frame (a mixin target here).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public void extractRenderState(T entity, S state, float partialTick) {
        state.displayFireAnimation = entity.displayFireAnimation();
    }
}
