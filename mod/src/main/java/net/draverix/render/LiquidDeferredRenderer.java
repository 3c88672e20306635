package net.draverix.render;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.draverix.physics.PhysicsWorld;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;

/**
 * The renderer of the GPU liquid's particles, which LiquidRenderer's liquid methods drive. The GPU
 * liquid's drawing is not in the build yet: nothing is prepared or drawn.
 */
public class LiquidDeferredRenderer {
	public void prepare(PhysicsWorld physicsWorld, ChunkSectionLayer layer, ClientLevel level, Matrix4fStack modelView, Vec3 camera) {
	}

	public void render(RenderPass pass) {
	}

	public void renderOit(RenderPass pass, OitStage stage) {
	}
}
