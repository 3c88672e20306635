package net.draverix.mixins.fire;

import com.llamalad7.mixinextras.sugar.Local;

import net.draverix.config.ConfigClient;
import net.draverix.minecraft.EntityRenderStateExtension;
import net.draverix.physics.smoke.fire.MobFireRenderCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mob fire: while mob fire is on, the first model drawn in a frame for an entity that shows fire
 * begins its collection, its parts' cubes are captured as they are drawn (MixinModelPart), and the
 * entity's emitters are handed to the fire simulation after the model.
 */
@Mixin(ModelFeatureRenderer.class)
public class MixinModelFeatureRenderer {
    @Inject(method = "renderModel", at = @At("HEAD"))
    private void physicsmod$beginMobFire(CallbackInfo ci, @Local(argsOnly = true) SubmitNodeStorage.ModelSubmit<?> submit) {
        if (submit.state() instanceof EntityRenderState state && state.displayFireAnimation && ConfigClient.areMobFireVfxEnabled()) {
            Entity entity = ((EntityRenderStateExtension) state).physicsmod$getEntity();
            if (entity != null) MobFireRenderCollector.beginIfNeeded(entity, entity.getId());
        }
    }

    @Inject(method = "renderModel", at = @At("RETURN"))
    private void physicsmod$finishMobFire(CallbackInfo ci) {
        MobFireRenderCollector.finish();
    }
}
