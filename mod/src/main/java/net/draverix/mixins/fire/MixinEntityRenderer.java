package net.draverix.mixins.fire;

import net.draverix.minecraft.EntityRenderStateExtension;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each extracted render state is linked to its entity, so its model's drawing can begin the entity's mob fire. */
@Mixin(EntityRenderer.class)
public class MixinEntityRenderer {
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void physicsmod$keepEntity(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        ((EntityRenderStateExtension) state).physicsmod$setEntity(entity);
    }
}
