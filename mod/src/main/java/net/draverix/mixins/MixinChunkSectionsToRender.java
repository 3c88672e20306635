/*
 * Hooks the end of ChunkSectionsToRender.renderGroup so that, after the opaque layer group is
 * drawn, the mod's MainRenderer draws its objects and static cloth into the same render pass. The
 * renderer reference comes from outside through physicsmod$setRenderer. Until that call, and
 * whenever the sodium flag is set, the hook does nothing. During an Iris or OptiFine shadow pass,
 * shadow matrices are set on the renderer before drawing.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.minecraft.ChunkSectionsToRenderExtension;
import net.draverix.minecraft.LevelRendererAccessor;
import net.draverix.physics.StarterClient;
import net.draverix.render.MainRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChunkSectionsToRender.class, priority = 2010)
public class MixinChunkSectionsToRender implements ChunkSectionsToRenderExtension {

	/**
	 * Null until physicsmod$setRenderer is called; the hook checks for this before any use.
	 */
	@Unique
	private LevelRendererAccessor physicsmod$renderer;

	/**
	 * Runs at RETURN, so the mod's geometry is drawn after the chunk sections, using the same
	 * RenderPass.
	 */
	@Inject(at = @At("RETURN"), method = "renderGroup")
	private void physicsmod$renderSolids(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler sampler, GpuTextureView maybeLightmapTextureView, ChunkSectionsToRender.ImprovedFogTextures fogTextures, boolean translucentOptions, CallbackInfo ci) {
		if ((StarterClient.sodium)||physicsmod$renderer==null) return;
		if (group == ChunkSectionLayerGroup.OPAQUE) {
			MainRenderer
					renderer = physicsmod$renderer.physicsmod$getMainRenderer();
			// Iris is checked before OptiFine, so at most one shadow-matrix setup is applied per
			// call.
			if ((StarterClient.iris())&&(Iris.isShadowPass())) {
				Iris.setShadowMatrices(renderer);
			} else if ((StarterClient.optifabric)&&(Optifine.isShadowPass())) {
				Optifine.setShadowMatrices(renderer);
			}
			// Draws with the CUTOUT layer and the level from the stored accessor, while the cloth
			// call below takes its level from Minecraft's levelExtractor.
			renderer.renderAll(physicsmod$renderer.physicsmod$getLevel(), ChunkSectionLayer.CUTOUT, renderPass);
			renderer.renderStaticCloth(Minecraft.getInstance().levelExtractor.level, renderPass);
		}
	}


	@Override
	public void physicsmod$setRenderer(LevelRendererAccessor renderer){
		this.physicsmod$renderer = renderer;
	}
}
