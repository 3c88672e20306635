/*
 * Picks, for each call, the core OpenGL 4.2 or 4.3 entry point when the current context has that
 * version, else the matching ARB extension. Every choice is made from GL.getCapabilities() at the
 * moment of the call. The boolean methods return false and issue nothing when neither path exists.
 * Features and buildComputeShaderHeader let a caller check support and build a matching shader
 * header before it dispatches.
 */
package net.draverix.physics.smoke.volumetric;

import org.lwjgl.opengl.ARBComputeShader;
import org.lwjgl.opengl.ARBShaderImageLoadStore;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Compute dispatch, image load/store and storage buffers through core GL 4.2/4.3 where the context has it, else
 * through the ARB extensions. Each call answers false where the context can't do it.
 */
public final class GLCompat {

	/**
	 * A snapshot of three capability flags, taken when it is built; it does not follow later
	 * context changes.
	 */
	public static final class Features {
		public final boolean compute;
		public final boolean shaderStorageBuffer;
		public final boolean imageLoadStore;

		/**
		 * Compute and storage buffers are core from 4.3 and image load/store from 4.2, so each
		 * flag is true for that version or for its extension.
		 */
		Features(GLCapabilities caps) {
			this.compute = caps.OpenGL43 || caps.GL_ARB_compute_shader;
			this.shaderStorageBuffer = caps.OpenGL43 || caps.GL_ARB_shader_storage_buffer_object;
			this.imageLoadStore = caps.OpenGL42 || caps.GL_ARB_shader_image_load_store;
		}
	}

	private GLCompat() {
	}

	/**
	 * Reads the capabilities of the context current on the calling thread and builds a new
	 * snapshot on each call.
	 */
	public static Features features() {
		return new Features(GL.getCapabilities());
	}

	/** The first lines of a compute shader: the version, then the extensions the context needs for the asked features. */
	public static String buildComputeShaderHeader(boolean storageBuffers, boolean imageLoadStore) {
		GLCapabilities caps = GL.getCapabilities();
		// GLSL 430 has compute, storage buffers and image load/store built in, so no extension
		// lines follow.
		if (caps.OpenGL43) return "#version 430 core\n";
		// The compute extension is always required here, even when neither flag is set.
		StringBuilder header = new StringBuilder("#version 330 core\n#extension GL_ARB_compute_shader : require\n");
		if (storageBuffers) header.append("#extension GL_ARB_shader_storage_buffer_object : require\n");
		// For example, a 4.2 context asking for both gets the version line, the compute line and
		// the storage-buffer line, but no image line.
		if (imageLoadStore && !caps.OpenGL42) header.append("#extension GL_ARB_shader_image_load_store : require\n");
		return header.toString();
	}

	public static boolean dispatchCompute(int x, int y, int z) {
		GLCapabilities caps = GL.getCapabilities();
		// Checks the core path before the ARB path, so a 4.3 context never uses the extension.
		if (caps.OpenGL43) GL43C.glDispatchCompute(x, y, z);
		else if (caps.GL_ARB_compute_shader) ARBComputeShader.glDispatchCompute(x, y, z);
		else return false;
		return true;
	}

	public static boolean dispatchComputeIndirect(long offset) {
		GLCapabilities caps = GL.getCapabilities();
		// The offset is a byte offset into the bound dispatch-indirect buffer.
		if (caps.OpenGL43) GL43C.glDispatchComputeIndirect(offset);
		else if (caps.GL_ARB_compute_shader) ARBComputeShader.glDispatchComputeIndirect(offset);
		else return false;
		return true;
	}

	public static boolean memoryBarrier(int barriers) {
		GLCapabilities caps = GL.getCapabilities();
		// The barriers argument is the usual GL barrier bitfield, passed on unchanged.
		if (caps.OpenGL42) GL42C.glMemoryBarrier(barriers);
		else if (caps.GL_ARB_shader_image_load_store) ARBShaderImageLoadStore.glMemoryBarrier(barriers);
		else return false;
		return true;
	}

	public static boolean bindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
		GLCapabilities caps = GL.getCapabilities();
		if (caps.OpenGL42) GL42C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		else if (caps.GL_ARB_shader_image_load_store) ARBShaderImageLoadStore.glBindImageTexture(unit, texture, level, layered, layer, access, format);
		else return false;
		return true;
	}
}
