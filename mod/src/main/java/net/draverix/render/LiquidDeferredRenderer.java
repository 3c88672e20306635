/*
 * Draws the GPU liquid's particles as instanced spheres with raw OpenGL calls. The calls must come
 * in order each frame: prepare, then setProjection, then render (or renderOit). prepare asks the
 * liquid compute system to build the instance and indirect draw buffers and keeps references to
 * them. render binds the instances as a storage buffer and issues one indirect indexed draw. The
 * GL bindings it changes are saved and put back afterwards. The sphere mesh is built on the first
 * draw and kept until close.
 */
package net.draverix.render;

import com.mojang.renderpearl.api.commands.RenderPass;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.liquid.compute.LiquidComputeSystem;
import net.draverix.render.gl.GlProgram;
import net.draverix.render.gl.GpuBuffer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The renderer of the GPU liquid's particles: prepare has the liquid classify its particles into
 * the render instance buffer and write the indirect draw command; render draws one small sphere per
 * instance with that command into the bound target, in the liquid's colour.
 */
public class LiquidDeferredRenderer {
	private static final int STACKS = 6;
	private static final int SLICES = 8;
	/**
	 * Each stack-slice cell is two triangles of three indices each, so 6 × 8 × 6 = 288. The same
	 * count is handed to the liquid when it writes the indirect command.
	 */
	public static final int SPHERE_INDEX_COUNT = STACKS * SLICES * 6;

	private final GlProgram program = new GlProgram("core/liquid_particle", "core/liquid_particle", 12, GlProgram.Blend.PREMULTIPLIED);
	/**
	 * Holds the model-view after prepare and projection × model-view after setProjection. For that
	 * reason setProjection must run exactly once after each prepare.
	 */
	private final Matrix4f modelViewProjection = new Matrix4f();
	/**
	 * The world offset minus the camera, as floats, so the shader can place world positions
	 * relative to the camera.
	 */
	private final float[] cameraOffset = new float[3];
	private GpuBuffer instances;
	private GpuBuffer indirect;
	private int vertexArray;
	private int vertexBuffer;
	private int indexBuffer;

	/** Classifies the particles of the world's liquid for drawing with the model-view given and the camera. */
	public void prepare(PhysicsWorld physicsWorld, ChunkSectionLayer layer, ClientLevel level, Matrix4fStack modelView, Vec3 camera) {
		LiquidComputeSystem liquid = physicsWorld.getLiquidComputeSystem();
		// Cleared first so that a frame with no renderable particles draws nothing.
		instances = null;
		if (!liquid.hasRenderableParticles()) return;
		liquid.prepareRender(SPHERE_INDEX_COUNT);
		instances = liquid.renderInstanceBuffer();
		indirect = liquid.indirectDrawBuffer();
		modelViewProjection.set(modelView);
		cameraOffset[0] = (float) (physicsWorld.getOffset().x - camera.x);
		cameraOffset[1] = (float) (physicsWorld.getOffset().y - camera.y);
		cameraOffset[2] = (float) (physicsWorld.getOffset().z - camera.z);
	}

	/** The projection the model-view is drawn with. */
	public void setProjection(Matrix4f projection) {
		// Multiplies a copy of the projection, leaving the caller's matrix unchanged.
		modelViewProjection.set(new Matrix4f(projection).mul(modelViewProjection));
	}

	/** Nothing is drawn until the next prepare. */
	public void clearPrepared() {
		instances = null;
	}

	public void render(RenderPass pass) {
		if (instances == null) return;
		// Builds the sphere lazily, on the first render that has something to draw.
		if (vertexArray == 0) createSphere();
		int previousProgram = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
		int previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		// Saves these three bindings so they can be restored after the draw and the game's state
		// is left as it was found.
		int previousIndirect = GL11C.glGetInteger(GL40C.GL_DRAW_INDIRECT_BUFFER_BINDING);
		GL20C.glUseProgram(program.handle());
		try (MemoryStack stack = MemoryStack.stackPush()) {
			GL20C.glUniformMatrix4fv(program.uniform("ModelViewProjection"), false, modelViewProjection.get(stack.mallocFloat(16)));
		}
		GL20C.glUniform3f(program.uniform("CameraOffset"), cameraOffset[0], cameraOffset[1], cameraOffset[2]);
		// A fixed colour: RGB 0.2, 0.45, 0.85 with alpha 0.8.
		GL20C.glUniform4f(program.uniform("WaterColor"), 0.2F, 0.45F, 0.85F, 0.8F);
		GL30C.glBindVertexArray(vertexArray);
		GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 0, instances.handle());
		GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, indirect.handle());
		// The index count and instance count come from the indirect buffer at offset 0, and the
		// indices are unsigned shorts.
		GL40C.glDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT, 0L);
		GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, previousIndirect);
		// The storage-buffer slot is reset to 0 rather than to a saved value.
		GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 0, 0);
		GL30C.glBindVertexArray(previousVertexArray);
		GL20C.glUseProgram(previousProgram);
	}

	/** The particles are opaque enough to be drawn in the accumulation stage only. */
	public void renderOit(RenderPass pass, OitStage stage) {
		// Every other stage draws nothing.
		if (stage == OitStage.ACCUMULATE) render(pass);
	}

	/** A sphere of radius 1 in stacks and slices, as positions and triangle indices. */
	private void createSphere() {
		// (6+1) × (8+1) = 63 vertices of three floats each. Slice 8 repeats slice 0 so the indices
		// never have to wrap around.
		FloatBuffer positions = MemoryUtil.memAllocFloat((STACKS + 1) * (SLICES + 1) * 3);
		ShortBuffer indices = MemoryUtil.memAllocShort(SPHERE_INDEX_COUNT);
		for (int stack = 0; stack <= STACKS; stack++) {
			// The polar angle runs from 0 at the top (y = 1) to π at the bottom (y = −1).
			double polar = Math.PI * stack / STACKS;
			for (int slice = 0; slice <= SLICES; slice++) {
				double azimuth = 2 * Math.PI * slice / SLICES;
				positions.put((float) (Math.sin(polar) * Math.cos(azimuth))).put((float) Math.cos(polar))
					.put((float) (Math.sin(polar) * Math.sin(azimuth)));
			}
		}
		for (int stack = 0; stack < STACKS; stack++) {
			for (int slice = 0; slice < SLICES; slice++) {
				int first = stack * (SLICES + 1) + slice;
				// For example, stack 0, slice 0 gives first 0 and second 9, so the triangles are
				// (0, 9, 1) and (9, 10, 1). The highest index is 62, which fits in a short.
				int second = first + SLICES + 1;
				indices.put((short) first).put((short) second).put((short) (first + 1));
				indices.put((short) second).put((short) (second + 1)).put((short) (first + 1));
			}
		}
		positions.flip();
		indices.flip();
		int previousVertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
		vertexArray = GL30C.glGenVertexArrays();
		GL30C.glBindVertexArray(vertexArray);
		vertexBuffer = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertexBuffer);
		GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, positions, GL15C.GL_STATIC_DRAW);
		GL20C.glEnableVertexAttribArray(0);
		// Attribute 0 is a position of three floats with a stride of 12 bytes.
		GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 12, 0L);
		indexBuffer = GL15C.glGenBuffers();
		GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		// The element buffer is bound while the vertex array is bound, so it is recorded in that
		// vertex array.
		GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
		GL30C.glBindVertexArray(previousVertexArray);
		// glBufferData has already copied the data, so the client memory can be freed.
		MemoryUtil.memFree(positions);
		MemoryUtil.memFree(indices);
	}

	public void close() {
		program.close();
		// The vertex array handle stays 0 until createSphere has run, so this skips deleting
		// objects that were never made.
		if (vertexArray != 0) {
			GL30C.glDeleteVertexArrays(vertexArray);
			GL15C.glDeleteBuffers(vertexBuffer);
			GL15C.glDeleteBuffers(indexBuffer);
		}
		vertexArray = 0;
		instances = null;
	}
}
