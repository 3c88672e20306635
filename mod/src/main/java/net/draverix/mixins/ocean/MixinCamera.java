/*
 * Adjusts the client camera for the mod's simulated ocean when ocean physics are enabled in the
 * client config. After vanilla decides which fluid the camera is in, the ocean world may replace a
 * water or none answer inside its range. After camera setup, the camera is moved vertically by the
 * followed entity's physics Y offset for the current partial tick.
 */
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
	private Vec3 position;
    @Shadow
    private boolean initialized;
    @Shadow
    private Entity entity;
    @Shadow
    private BlockGetter level;
    
    @Shadow
    private void setPosition(double x, double y, double z) {}
	
    @Inject(at = @At("RETURN"), method = "getFluidInCamera", cancellable = true)
    private void getFluidInCamera(CallbackInfoReturnable<FogType> info) {
    	if (initialized && ConfigClient.areOceanPhysicsEnabled()) {
    		FogType fogType = info.getReturnValue();
    		Vec3 position = ((Camera)(Object)this).position();
    		OceanWorld oceanWorld = PhysicsMod.getInstance(entity.level()).getPhysicsWorld().getOceanWorld();
    		// Other results, such as lava, pass through untouched; only water and none can be
    		// swapped.
    		if (fogType==FogType.WATER ||
    			fogType==FogType.NONE) {
    			// Outside the ocean's range the vanilla answer stands; inside it, the ocean's own
    			// water test picks WATER or NONE.
    			if (oceanWorld.isInsideOceanRange(position.x(), position.y(), position.z())) {
    				if (oceanWorld.isInsideOceanWater(position.x(), position.y(), position.z())) {
    					info.setReturnValue(FogType.WATER);
    				} else {
    					info.setReturnValue(FogType.NONE);
    				}
    			}
    		}
    	}
    }

	@Inject(at = @At("TAIL"), method = "setup")
    public void setup(BlockGetter blockGetter, Entity entity, boolean thirdPerson, boolean thirdPersonInverted, float partialTick, CallbackInfo info) {
    	if (ConfigClient.areOceanPhysicsEnabled() && entity!=null && entity.level()!=null && entity.level() instanceof ClientLevel) {
    		Camera camera = ((Camera)(Object)this);
    		Vec3 position = camera.position();
    		
			// The cast requires the camera entity to implement EntityOcean; one that does not
			// throws ClassCastException.
			EntityOcean entityOcean = (EntityOcean)entity;
			// With Valkyrien Skies loaded, an entity that has no vanilla vehicle but a non-null
			// ship mount keeps its unshifted height.
			if (StarterClient.valkyrienSkies && entity.getVehicle()==null && ValkyrienSkies.hasShipMount(entity)!=null) {
				setPosition(position.x(), position.y(), position.z());
			} else {
				setPosition(position.x(), position.y()+entityOcean.getPhysicsYOffset(partialTick), position.z());
			}
    	}
    }
	
}
