package net.draverix.mixins.ocean;

import net.draverix.compat.ValkyrienSkies;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.EntityOcean;
import net.draverix.physics.ocean.OceanWorld;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public class MixinCamera {
	
	@Shadow
	private Vec3 f_90552_;
    @Shadow
    private boolean f_90549_;
    @Shadow
    private Entity f_90551_;
    @Shadow
    private BlockGetter f_90550_;
    
    @Shadow
    private void m_90584_(double x, double y, double z) {}
	
    @Inject(at = @At("RETURN"), method = "getFluidInCamera", cancellable = true)
    private void getFluidInCamera(CallbackInfoReturnable<FogType> info) {
    	if (f_90549_ && ConfigClient.areOceanPhysicsEnabled()) {
    		FogType fogType = info.getReturnValue();
    		Vec3 position = ((Camera)(Object)this).m_90583_();
    		OceanWorld oceanWorld = PhysicsMod.getInstance(f_90551_.m_9236_()).getPhysicsWorld().getOceanWorld();
    		if (fogType==FogType.WATER ||
    			fogType==FogType.NONE) {
    			if (oceanWorld.isInsideOceanRange(position.m_7096_(), position.m_7098_(), position.m_7094_())) {
    				if (oceanWorld.isInsideOceanWater(position.m_7096_(), position.m_7098_(), position.m_7094_())) {
    					info.setReturnValue(FogType.WATER);
    				} else {
    					info.setReturnValue(FogType.NONE);
    				}
    			}
    		}
    	}
    }

	@Inject(at = @At("TAIL"), method = "setup")
    public void setup(BlockGetter blockGetter, Entity entity, boolean thirdPerson, boolean thirdPersonInverted, float renderPercent, CallbackInfo info) {
    	if (ConfigClient.areOceanPhysicsEnabled() && entity!=null && entity.m_9236_()!=null && entity.m_9236_() instanceof ClientLevel) {
    		Camera camera = ((Camera)(Object)this);
    		Vec3 position = camera.m_90583_();
    		
			EntityOcean entityOcean = (EntityOcean)entity;
			if (StarterClient.valkyrienSkies && entity.m_20202_()==null && ValkyrienSkies.hasShipMount(entity)!=null) {
				m_90584_(position.m_7096_(), position.m_7098_(), position.m_7094_());
			} else {
				m_90584_(position.m_7096_(), position.m_7098_()+entityOcean.getPhysicsYOffset(renderPercent), position.m_7094_());
			}
    	}
    }
	
}
