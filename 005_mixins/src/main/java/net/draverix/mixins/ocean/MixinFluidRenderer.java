package net.draverix.mixins.ocean;

import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.FluidRenderer;

import net.draverix.config.ConfigClient;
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

@Mixin(FluidRenderer.class)
public class MixinFluidRenderer {
	
	@Unique
	private final BlockPos.MutableBlockPos tmpPos = new BlockPos.MutableBlockPos();
	
	@Inject(at = @At("HEAD"), method = "isSideExposed", remap = false, cancellable = true)
	public void isSideExposed(BlockAndTintGetter world, int x, int y, int z, Direction dir, float height, CallbackInfoReturnable<Boolean> info) {
		if (ConfigClient.areOceanPhysicsEnabled())
			if (dir == Direction.UP) {
		        BlockState state = world.m_8055_(tmpPos.m_122178_(x, y, z));
		        FluidState fluidState = state.m_60819_();
		    	if (fluidState.m_205070_(FluidTags.f_13131_) && !state.m_280555_()) {
		    		Vec3 flow = state.m_60819_().m_76179_(world, tmpPos);
		    		if (flow.f_82479_==0 && flow.f_82481_==0) {
		    			info.setReturnValue(false);
			    	}
		    	}
			}
	}

}
