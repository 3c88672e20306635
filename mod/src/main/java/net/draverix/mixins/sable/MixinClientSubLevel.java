package net.draverix.mixins.sable;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.draverix.compat.SubLevelPhysicsLifecycle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A client sub-level counts as applying its initial assembly sync for its first second (20 client
 * ticks), while the blocks of a fresh assembly arrive.
 */
@Pseudo
@Mixin(ClientSubLevel.class)
public class MixinClientSubLevel implements SubLevelPhysicsLifecycle {
	@Unique
	private int physicsmod$initialSyncTicks = 20;

	@Inject(at = @At("HEAD"), method = "tick", remap = false)
	private void physicsmod$tick(CallbackInfo info) {
		if (physicsmod$initialSyncTicks > 0) physicsmod$initialSyncTicks--;
	}

	@Override
	public boolean physicsmod$isInitialAssemblySync() {
		return physicsmod$initialSyncTicks > 0;
	}
}
