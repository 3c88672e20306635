/*
 * Does the same for the vanilla liquid renderer: with ocean physics enabled, the top face of still
 * water in a block that does not block motion counts as occluded wherever the ocean draws that
 * top. Other faces and cases keep vanilla's result.
 */
package net.draverix.mixins.ocean;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlockRenderer.class)
public class MixinLiquidBlockRenderer {
	
	@Inject(at = @At("HEAD"), method = "isFaceOccludedByNeighbor", cancellable = true)
    private static void isFaceOccludedByNeighbor(BlockGetter blockGetter, BlockPos blockPos, Direction direction, float height, BlockState blockState, CallbackInfoReturnable<Boolean> info) {
		// The injection is static because the target method is static; returning without a value
		// lets the vanilla occlusion test run.
		if (ConfigClient.areOceanPhysicsEnabled())
			if (direction == Direction.UP) {
		        BlockState state = blockGetter.getBlockState(blockPos);
		        FluidState fluidState = state.getFluidState();
		    	// Water inside a block that blocks motion keeps its normal top.
		    	if (fluidState.is(FluidTags.WATER) && !state.blocksMotion()) {
		    		Vec3 flow = state.getFluidState().getFlow(blockGetter, blockPos);
		    		// hidden only where the ocean of the client level draws this top (beyond its range the game draws it)
		    		if (flow.x==0 && flow.z==0 && PhysicsMod.getInstance(Minecraft.getInstance().level).getPhysicsWorld()
		    				.getOceanWorld().drawsTopAt(blockPos.getX(), blockPos.getY(), blockPos.getZ())) {
		    			// Here true means occluded, the opposite sense from Sodium's
		    			// isSideExposed.
		    			info.setReturnValue(true);
			    	}
		    	}
			}
	}
	
}
