/*
 * Shadows the Particle fields for position, the previous tick's position, velocity, ground
 * contact, lifetime and gravity as protected fields. Subclass mixins can then read and write them
 * directly.
 */
package net.draverix.mixins.ocean;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The particle fields the ocean's particle mixins use, and a light hook they override. */
@Mixin(Particle.class)
public abstract class MixinParticle {
	@Shadow @Final protected ClientLevel level;
	@Shadow protected double xo;
	@Shadow protected double yo;
	@Shadow protected double zo;
	@Shadow protected double x;
	@Shadow protected double y;
	@Shadow protected double z;
	@Shadow protected double xd;
	@Shadow protected double yd;
	@Shadow protected double zd;
	@Shadow protected boolean onGround;
	@Shadow protected int lifetime;
	@Shadow protected float gravity;

	/**
	 * The handler body is empty, so by itself it leaves the light value unchanged; cancellable
	 * lets an override set a return value on info and skip the original method.
	 */
	@Inject(at = @At("HEAD"), method = "getLightColor", cancellable = true)
	protected void getLightColor(float partialTick, CallbackInfoReturnable<Integer> info) {
	}
}
