/*
 * Draws water drop particles on the simulated ocean surface while keeping their physics at
 * block-grid height. The constructor measures the ocean's Y offset at the spawn point once and
 * draws the particle that far shifted. Light sampling and the replaced tick subtract the same
 * offset, so lighting and collisions happen where the drop would be without the ocean. Fields such
 * as level, x, y and lifetime come from MixinParticle.
 */
package net.draverix.mixins.ocean;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.ocean.OceanWorld;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WaterDropParticle.class)
public class MixinWaterDropParticle extends MixinParticle {
	
	/**
	 * Measured once at spawn; later ocean motion does not update it.
	 */
	@Unique
	private double physicsOffset;
	@Unique
	private BlockPos.MutableBlockPos lightPos;
	
	@Inject(at = @At("TAIL"), method = "<init>")
	protected void constructor(ClientLevel clientLevel, double x, double y, double z, CallbackInfo info) {
		if (ConfigClient.areOceanPhysicsEnabled() && this.level!=null) {
			OceanWorld oceanWorld = PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld();
			physicsOffset = oceanWorld.calculateYOffset(x, y, z);
			// Setting yo too makes the first interpolated frame start at the shifted height
			// instead of sliding from the raw spawn point.
			yo = y+physicsOffset;
			Particle particle = ((Particle)(Object)this);
			particle.setPos(x, y+physicsOffset, z);
		}
	}
	
	/**
	 * Overrides the light hook inherited from MixinParticle.
	 */
	@Override
	protected void getLightColor(float partialTick, CallbackInfoReturnable<Integer> info) {
		if (ConfigClient.areOceanPhysicsEnabled() && this.level!=null) {
			if (lightPos==null)
				lightPos = new BlockPos.MutableBlockPos();
			// Light is read at the unshifted position; in an unloaded chunk the result is 0.
			lightPos.set(x, y-physicsOffset, z);
			if (this.level.hasChunkAt(lightPos)) {
				info.setReturnValue(LevelRenderer.getLightColor(this.level, lightPos));
			} else {
				info.setReturnValue(0);
			}
		}
	}
	
	// Replaces the tick, checking collisions at the position shifted back by the ocean offset
	@Inject(at = @At("HEAD"), method = "tick", cancellable = true)
	public void tick(CallbackInfo info) {
		if (ConfigClient.areOceanPhysicsEnabled()) {
	        Particle particle = ((Particle)(Object)this);
	        xo = x;
	        yo = y;
	        zo = z;
	        if (lifetime-- <= 0) {
	           particle.remove();
	           return;
	        }
	        yd -= gravity;
	        particle.move(xd, yd, zd);
	        xd *= 0.98F;
	        yd *= 0.98F;
	        zd *= 0.98F;
	        if (onGround) {
	           if (Math.random() < 0.5D) {
	               particle.remove();
	           }
	
	           xd *= 0.7F;
	           zd *= 0.7F;
	        }
	
	        BlockPos blockPos;
	        // Surface height is the higher of the block's collision top at the drop's x, z within
	        // the block and the fluid height. Example: offset 0.3 and y 64.5 check block 64 at
	        // 64.2; a bottom slab there (top 0.5) gives 64.2 < 64.5, so the drop is removed.
	        double surfaceHeight = Math.max(level.getBlockState(blockPos = BlockPos.containing(x, y-physicsOffset, z)).getCollisionShape(level, blockPos).max(Direction.Axis.Y, x - blockPos.getX(), z - blockPos.getZ()), level.getFluidState(blockPos).getHeight(level, blockPos));
	        if (surfaceHeight > 0.0 && y - physicsOffset < blockPos.getY() + surfaceHeight) {
	           particle.remove();
	        }
	        // Cancelling skips vanilla's tick, so its unshifted collision check does not also run.
	        info.cancel();
	     	}
	}
	
}
