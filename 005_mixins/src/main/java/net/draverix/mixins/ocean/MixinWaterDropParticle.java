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
	
	@Unique
	private double physicsOffset;
	@Unique
	private BlockPos.MutableBlockPos mutable;
	
	@Inject(at = @At("TAIL"), method = "<init>")
	protected void constructor(ClientLevel clientLevel, double x, double y, double z, CallbackInfo info) {
		if (ConfigClient.areOceanPhysicsEnabled() && this.f_107208_!=null) {
			OceanWorld oceanWorld = PhysicsMod.getInstance(f_107208_).getPhysicsWorld().getOceanWorld();
			physicsOffset = oceanWorld.calculateYOffset(x, y, z);
			f_107210_ = y+physicsOffset;
			Particle particle = ((Particle)(Object)this);
			particle.m_107264_(x, y+physicsOffset, z);
		}
	}
	
	@Override
	protected void getLightColor(float pPartialTick, CallbackInfoReturnable<Integer> info) {
		if (ConfigClient.areOceanPhysicsEnabled() && this.f_107208_!=null) {
			if (mutable==null)
				mutable = new BlockPos.MutableBlockPos();
			mutable.m_122169_(f_107212_, f_107213_-physicsOffset, f_107214_);
			if (this.f_107208_.m_46805_(mutable)) {
				info.setReturnValue(LevelRenderer.m_109541_(this.f_107208_, mutable));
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
	        f_107209_ = f_107212_;
	        f_107210_ = f_107213_;
	        f_107211_ = f_107214_;
	        if (f_107225_-- <= 0) {
	           particle.m_107274_();
	           return;
	        }
	        f_107216_ -= (double)f_107226_;
	        particle.m_6257_(f_107215_, f_107216_, f_107217_);
	        f_107215_ *= (double)0.98F;
	        f_107216_ *= (double)0.98F;
	        f_107217_ *= (double)0.98F;
	        if (f_107218_) {
	           if (Math.random() < 0.5D) {
	               particle.m_107274_();
	           }
	
	           f_107215_ *= (double)0.7F;
	           f_107217_ *= (double)0.7F;
	        }
	
	        BlockPos blockPos;
	        double d0 = Math.max(f_107208_.m_8055_(blockPos = BlockPos.m_274561_(f_107212_, f_107213_-physicsOffset, f_107214_)).m_60812_(f_107208_, blockPos).m_83290_(Direction.Axis.Y, f_107212_ - (double)blockPos.m_123341_(), f_107214_ - (double)blockPos.m_123343_()), f_107208_.m_6425_(blockPos).m_76155_(f_107208_, blockPos));
	        if (d0 > 0.0 && f_107213_ < (double)blockPos.m_123342_() + d0) {
	           particle.m_107274_();
	        }
	        info.cancel();
	     	}
	}
	
}
