/*
 * Draws the simulated liquid particles and ocean meshes for a frame by handing the work to
 * renderers held by the shared MainRenderer. Each entry point first checks a gate: a config
 * setting plus non-empty simulation data. It then loads the caller's model-view matrix onto the
 * global RenderSystem stack, sets level lighting, calls the delegate and pops the stack. For the
 * ocean, fftOceanRenderer.finishMeshPass is called after drawing, and also when prepareOcean
 * throws.
 */
package net.draverix.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.draverix.compat.Iris;
import net.draverix.compat.Optifine;
import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL33C;

public class LiquidRenderer {
	
	/**
	 * Shared renderer whose liquidDeferredRenderer, oceanRenderer and fftOceanRenderer fields do
	 * the drawing; this class holds no other state.
	 */
	private MainRenderer mainRenderer;
	
	public LiquidRenderer(MainRenderer mainRenderer) {
		this.mainRenderer = mainRenderer;
	}
	
	
	public void prepareLiquids(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection) {
		if (!shouldRenderLiquids(level)) return;
		
		PhysicsMod physicsMod = PhysicsMod.getInstance(level);
		PhysicsWorld physicsWorld = physicsMod.getPhysicsWorld();
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		
		// Pushing before the set lets the pop below restore whatever matrix the global stack held
		// before this call.
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);
		
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		mainRenderer.liquidDeferredRenderer.prepare(physicsWorld, chunkLayer, level, modelViewStack, camera);
		modelViewStack.popMatrix();
		
	}
	
	public void renderLiquids(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection, RenderPass renderPass) {	
		if (!shouldRenderLiquids(level)) return;
		
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);
		
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		
		// During an Iris shadow pass, the pipeline is switched to the entity one before the liquid
		// is drawn.
		if (StarterClient.iris() && Iris.isShadowPass()) {
			Iris.setRenderingPipelineToEntities(mainRenderer);
		}
		
		mainRenderer.liquidDeferredRenderer.render(renderPass);
		modelViewStack.popMatrix();
		
		// This restore runs only when OptiFabric is present and OptiFine shaders are active;
		// otherwise GL state is left as the deferred renderer leaves it.
		if (StarterClient.optifabric && Optifine.isUsingShadersNoInternal()) {
			//reenable optifines shader
			Optifine.useWaterShader();
			//unbind samplers from the first 32 texture units
			for (int i = 0; i < 32; i++) {
				GL33C.glBindSampler(i, 0);
			}
		}
	}
	
	public void renderLiquidsOit(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection, RenderPass renderPass, OitStage oitStage) {
		if (!shouldRenderLiquids(level)) return;
		
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);
		
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		
		mainRenderer.liquidDeferredRenderer.renderOit(renderPass, oitStage);
		modelViewStack.popMatrix();
	}

	private boolean shouldRenderLiquids(ClientLevel level) {
		// Both conditions must hold, so with liquid physics off or zero renderable particles every
		// liquid method returns before touching the matrix stack or lighting.
		return ConfigClient.liquidPhysics && PhysicsMod.getInstance(level).getPhysicsWorld().getLiquidComputeSystem().hasRenderableParticles();
	}
	
	public void prepareOcean(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection) {
		if (!shouldRenderOcean(level)) return;
		
		PhysicsMod physicsMod = PhysicsMod.getInstance(level);
		PhysicsWorld physicsWorld = physicsMod.getPhysicsWorld();
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);
		
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		
		// FFT preparation is blocked only when Iris is loaded, is extending, and has no ocean FFT
		// program; for example Iris present, extending, program null gives false.
		boolean canPrepareFftOcean = !StarterClient.iris()
				|| !Iris.isExtending()
				|| Iris.getOceanFftProgram() != null;
		// Short-circuiting means fftOceanRenderer.prepare runs only when the oceanRenderer setting
		// is 1 and canPrepareFftOcean is true; its result decides whether oceanRenderer gets the
		// FFT renderer or null.
		boolean oceanFftPrepared = ConfigClient.oceanRenderer == 1
				&& canPrepareFftOcean
				&& mainRenderer.fftOceanRenderer.prepare(physicsWorld);
		try {
			mainRenderer.oceanRenderer.prepare(physicsWorld, level, modelViewStack, camera,
					oceanFftPrepared ? mainRenderer.fftOceanRenderer : null);
		} catch (RuntimeException | Error renderError) {
			mainRenderer.fftOceanRenderer.finishMeshPass();
			throw renderError;
		}
		modelViewStack.popMatrix();
	}

	public void renderOcean(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection, RenderPass renderPass) {
		if (!shouldRenderOcean(level)) return;
		
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);

		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		
		if (StarterClient.iris() && Iris.isShadowPass()) {
			Iris.setRenderingPipelineToTerrainTranslucent(mainRenderer);
		}
		
		// The finally block calls finishMeshPass even when drawing throws.
		try {
			mainRenderer.oceanRenderer.renderPrepared(renderPass);
		} finally {
			mainRenderer.fftOceanRenderer.finishMeshPass();
		}
		
		modelViewStack.popMatrix();
		
		if (StarterClient.optifabric && Optifine.isUsingShadersNoInternal()) {
			//reenable optifines shader
			Optifine.useWaterShader();
			//unbind samplers from the first 32 texture units
			for (int i = 0; i < 32; i++) {
				GL33C.glBindSampler(i, 0);
			}
		}
	}
	
	public void renderOceanOit(ClientLevel level, ChunkSectionLayer chunkLayer, Matrix4f modelView, Matrix4f projection, RenderPass renderPass, OitStage oitStage) {
		if (!shouldRenderOcean(level)) return;
		
		Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
		
		modelViewStack.pushMatrix();
		modelViewStack.set(modelView);

		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.LEVEL);
		
		try {
			mainRenderer.oceanRenderer.renderPreparedOit(renderPass, oitStage);
		} finally {
			// Only the ACCUMULATE stage closes the mesh pass; other OIT stages leave it untouched.
			if (oitStage == OitStage.ACCUMULATE) {
				mainRenderer.fftOceanRenderer.finishMeshPass();
			}
		}
		
		modelViewStack.popMatrix();
	}

	private boolean shouldRenderOcean(ClientLevel level) {
		if (!ConfigClient.areOceanPhysicsEnabled()) return false;
		// At least one ocean mesh is required; with an empty mesh list, prepare and every ocean
		// render call return early.
		return !PhysicsMod.getInstance(level).getPhysicsWorld().getOceanWorld().getOceanMeshes().isEmpty();
	}

}
