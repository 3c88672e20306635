/*
 * Hides the top face of still water in Sodium's fluid renderer wherever the mod's ocean draws that
 * surface, when ocean physics are enabled. Only upward faces are checked; every other case falls
 * through to Sodium's own exposure test.
 */
package net.draverix.mixins.ocean;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DefaultFluidRenderer.class)
public class MixinFluidRenderer {
	
	/**
	 * Reused for each lookup instead of allocating one position per face; it is passed on to
	 * getFlow, so it must still hold x, y, z there.
	 */
	@Unique
	private final BlockPos.MutableBlockPos tmpPos = new BlockPos.MutableBlockPos();
	
	@Inject(at = @At("HEAD"), method = "isSideExposed", remap = false, cancellable = true)
	public void isSideExposed(BlockAndTintGetter world, int x, int y, int z, Direction dir, float height, CallbackInfoReturnable<Boolean> info) {
		if (ConfigClient.areOceanPhysicsEnabled())
			if (dir == Direction.UP) {
		        BlockState state = world.getBlockState(tmpPos.set(x, y, z));
		        FluidState fluidState = state.getFluidState();
		    	// Water inside a block that blocks motion keeps its normal top.
		    	if (fluidState.is(FluidTags.WATER) && !state.blocksMotion()) {
		    		// Zero horizontal flow marks still water; flowing water keeps its face.
		    		Vec3 flow = state.getFluidState().getFlow(world, tmpPos);
		    		// hidden only where the ocean of the client level draws this top (beyond its range the game draws it)
		    		if (flow.x==0 && flow.z==0 && PhysicsMod.getInstance(Minecraft.getInstance().level).getPhysicsWorld()
		    				.getOceanWorld().drawsTopAt(x, y, z)) {
		    			// Reporting the side as not exposed makes Sodium skip that face.
		    			info.setReturnValue(false);
			    	}
		    	}
			}
	}

}
