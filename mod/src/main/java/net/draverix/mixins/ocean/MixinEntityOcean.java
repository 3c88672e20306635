package net.draverix.mixins.ocean;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.ocean.EntityOcean;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Every entity in a client level is lifted by the wave height at its position, unless a screen is being drawn. */
@Mixin(Entity.class)
public abstract class MixinEntityOcean implements EntityOcean {
	@Override
	public double getPhysicsYOffset(float partialTick) {
		Entity entity = (Entity) (Object) this;
		if (!ConfigClient.areOceanPhysicsEnabled() || PhysicsMod.stopOceanDisplacement || !(entity.level() instanceof ClientLevel level))
			return 0.0;
		return PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld()
			.calculateYOffset(entity.getX(), entity.getY(), entity.getZ());
	}
}
