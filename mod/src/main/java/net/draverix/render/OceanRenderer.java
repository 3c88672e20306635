package net.draverix.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.draverix.compat.Iris;
import net.draverix.config.ConfigClient;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.OceanTessellation;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.render.fft.FftOceanRenderer;
import net.draverix.render.shader.PhysicsShaders;
import net.draverix.render.util.OceanChunkUniform;
import net.draverix.render.util.OceanUniform;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fStack;

/**
 * Draws the ocean: one quad on each visible water top of the ocean world's meshes, relative to the
 * camera, moved by the FFT waves when the FFT ocean was prepared (the mesh pass binds its textures)
 * and by the plain waves otherwise. With ocean tessellation on, each quad is a patch of its 4 corners
 * where the ocean's program carries tessellation stages (a shader pack's), and two triangles otherwise.
 */
public class OceanRenderer implements AutoCloseable {
	private static final int VERTEX_BYTES = 12;
	private static boolean drawingTessellatedOcean;
	private static boolean shadersLoaded;
	private static OceanTessellation.Stages tessellationStages;

	private GpuBuffer vertices;
	private int vertexCount;
	private boolean fft;
	private boolean tessellated;
	private GpuBufferSlice transform;
	private GpuBufferSlice oceanSlice;
	private GpuBufferSlice chunkSlice;
	private DynamicGpuDataStorageMapped<OceanUniform> oceanUniforms;
	private DynamicGpuDataStorageMapped<OceanChunkUniform> chunkUniforms;
	private GpuBuffer transformBuffer;

	/** While the tessellated ocean is drawn, its triangles are sent as patches (MixinGlCommandEncoder). */
	public static boolean isDrawingTessellatedOcean() {
		return drawingTessellatedOcean;
	}

	/** Called when ocean tessellation is switched: the tessellation stages are built again before the next draw. */
	public static void reloadOceanShaders() {
		shadersLoaded = false;
		tessellationStages = null;
	}

	/** The tessellation stages for the ocean vertex shader, or null when tessellation is off or unsupported. */
	public static OceanTessellation.Stages getTessellationStages(boolean fft) {
		if (!shadersLoaded) {
			shadersLoaded = true;
			String shader = fft ? "core/ocean_fft" : "core/ocean";
			tessellationStages = ConfigClient.oceanTessellation && GL32Compat.supportsTessellationShaders()
					? OceanTessellation.createIfEnabled(source(shader + ".vsh"), source(shader + ".fsh"), fft, true)
					: null;
		}
		return tessellationStages;
	}

	private static String source(String path) {
		try (var stream = OceanRenderer.class.getResourceAsStream("/assets/physicsmod/shaders/" + path)) {
			return stream == null ? null : new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException error) {
			throw new IllegalStateException("Cannot read ocean shader " + path, error);
		}
	}

	public void prepare(PhysicsWorld physics, ClientLevel level, Matrix4fStack modelView, Vec3 camera, FftOceanRenderer fftRenderer) {
		vertexCount = 0;
		OceanWorld ocean = physics.getOceanWorld();
		if (ocean == null || ocean.getOceanMeshes().isEmpty()) return;
		fft = fftRenderer != null;
		tessellated = StarterClient.iris && Iris.oceanProgramTessellates(fft) && getTessellationStages(fft) != null;
		float padding = FftOceanRenderer.cullingPadding();

		int columns = 0;
		for (OceanWorld.OceanMesh mesh : ocean.getOceanMeshes().values())
			for (int surface : mesh.surfaces()) if (surface != Integer.MIN_VALUE) columns++;
		// Two triangles per water top, or one patch of its 4 corners in turn when tessellated.
		float[][] quad = tessellated ? new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}} : new float[][] {{0, 0}, {0, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 0}};
		ByteBuffer data = ByteBuffer.allocateDirect(columns * quad.length * VERTEX_BYTES).order(ByteOrder.nativeOrder());
		float reach = (OceanWorld.CHUNK_RANGE + 1) * 16 + padding;
		for (OceanWorld.OceanMesh mesh : ocean.getOceanMeshes().values()) {
			for (int i = 0; i < 256; i++) {
				int surface = mesh.surfaces()[i];
				if (surface == Integer.MIN_VALUE) continue;
				float x = (float) (mesh.chunkX() * 16 + (i & 15) - camera.x);
				float z = (float) (mesh.chunkZ() * 16 + (i >> 4) - camera.z);
				if (Math.abs(x) > reach || Math.abs(z) > reach) continue;
				float y = (float) (surface - 0.1 - camera.y);
				for (float[] corner : quad) data.putFloat(x + corner[0]).putFloat(y).putFloat(z + corner[1]);
				vertexCount += quad.length;
			}
		}
		data.flip();
		if (vertices != null) vertices.close();
		vertices = RenderSystem.getDevice().createBuffer(() -> "Physics ocean mesh", 32, data);

		if (oceanUniforms == null) {
			oceanUniforms = new DynamicGpuDataStorageMapped<>("Physics ocean", 32, 8, 2);
			chunkUniforms = new DynamicGpuDataStorageMapped<>("Physics ocean chunk", 24, 8, 2);
			transformBuffer = RenderSystem.getDevice().createBuffer(() -> "Physics ocean transform", 136, 64);
		}
		oceanUniforms.endFrame();
		chunkUniforms.endFrame();
		oceanSlice = oceanUniforms.writeData(new OceanUniform(ocean.getFftTime(), ocean.getFftTime(), 4, 0.15F,
				4.0F, ConfigClient.oceanRipples ? 16.0F : 0.0F, ConfigClient.fftOcean.oceanFoamStrength, ConfigClient.oceanFoamOpacity));
		chunkSlice = chunkUniforms.writeData(new OceanChunkUniform(0, 0, 0, (float) camera.x, (float) camera.z, reach));
		transform = transformBuffer.slice();
		try (GpuBufferSlice.MappedView view = transform.map(false, true)) {
			Std140Builder.intoBuffer(view.data()).putMat4f(modelView);
		}
	}

	public void renderPrepared(RenderPass pass) {
		if (vertexCount == 0) return;
		RenderPipeline pipeline = fft ? PhysicsShaders.PHYSICS_OCEAN_FFT_PIPELINE : PhysicsShaders.PHYSICS_OCEAN_PIPELINE;
		pass.setPipeline(RenderSystem.getCompiledPipelineNullable(pipeline));
		pass.setUniform("PhysicsOceanTransform", transform);
		pass.setUniform("PhysicsOcean", oceanSlice);
		pass.setUniform("PhysicsOceanChunk", chunkSlice);
		if (fft) FftOceanRenderer.bindActiveMeshPass(pass);
		pass.setVertexBuffer(0, vertices.slice());
		drawingTessellatedOcean = tessellated;
		try {
			pass.draw(vertexCount, 1, 0, 0);
		} finally {
			drawingTessellatedOcean = false;
		}
	}

	/** The ocean is drawn in the accumulation stage of order-independent transparency. */
	public void renderPreparedOit(RenderPass pass, OitStage stage) {
		if (stage == OitStage.ACCUMULATE) renderPrepared(pass);
	}

	@Override
	public void close() {
		if (vertices != null) vertices.close();
		if (oceanUniforms != null) {
			oceanUniforms.close();
			chunkUniforms.close();
			transformBuffer.close();
		}
		vertices = null;
		oceanUniforms = null;
		vertexCount = 0;
	}
}
