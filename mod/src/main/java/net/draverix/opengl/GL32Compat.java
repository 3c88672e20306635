/*
 * Each call reads the calling thread's GL capabilities again, so a GL context must be current.
 * Sampler calls do nothing, or return 0, when neither GL 3.3 nor the ARB extension is present.
 * Deleting and setting parameters skip handle 0.
 */
package net.draverix.opengl;

import org.lwjgl.opengl.ARBSamplerObjects;
import org.lwjgl.opengl.ARBTessellationShader;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Sampler objects, instanced arrays and tessellation through core GL where the context has it, else through the ARB
 * extensions.
 */
public final class GL32Compat {

	/**
	 * No instances; every member is static.
	 */
	private GL32Compat() {
	}

	public static boolean supportsInstancedArrays() {
		GLCapabilities caps = GL.getCapabilities();
		// Core since 3.3; otherwise only the ARB extension supplies it.
		return caps.OpenGL33 || caps.GL_ARB_instanced_arrays;
	}

	public static boolean supportsTessellationShaders() {
		GLCapabilities caps = GL.getCapabilities();
		return caps.OpenGL40 || caps.GL_ARB_tessellation_shader;
	}

	public static boolean supportsSamplerObjects() {
		GLCapabilities caps = GL.getCapabilities();
		return caps.OpenGL33 || caps.GL_ARB_sampler_objects;
	}

	public static int tessellationControlShader() {
		// Picks the core constant on GL 4.0, else the ARB one; it does not check
		// supportsTessellationShaders itself.
		return GL.getCapabilities().OpenGL40 ? GL40C.GL_TESS_CONTROL_SHADER : ARBTessellationShader.GL_TESS_CONTROL_SHADER;
	}

	public static int tessellationEvaluationShader() {
		return GL.getCapabilities().OpenGL40 ? GL40C.GL_TESS_EVALUATION_SHADER : ARBTessellationShader.GL_TESS_EVALUATION_SHADER;
	}

	/** The sampler bound to the active texture unit, 0 without sampler objects. */
	public static int getActiveSamplerBinding() {
		// GL_SAMPLER_BINDING is read for the active texture unit, so select the unit before
		// calling.
		return supportsSamplerObjects() ? GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING) : 0;
	}

	public static int genSampler() {
		if (!supportsSamplerObjects()) return 0;
		// The 0 returned without support is the handle the other sampler methods treat as no
		// sampler.
		return GL.getCapabilities().OpenGL33 ? GL33C.glGenSamplers() : ARBSamplerObjects.glGenSamplers();
	}

	public static void deleteSampler(int sampler) {
		if (sampler == 0 || !supportsSamplerObjects()) return;
		if (GL.getCapabilities().OpenGL33) GL33C.glDeleteSamplers(sampler);
		else ARBSamplerObjects.glDeleteSamplers(sampler);
	}

	public static void bindSampler(int unit, int sampler) {
		if (!supportsSamplerObjects()) return;
		// Binding sampler 0 returns that unit to the bound texture's own sampling parameters.
		if (GL.getCapabilities().OpenGL33) GL33C.glBindSampler(unit, sampler);
		else ARBSamplerObjects.glBindSampler(unit, sampler);
	}

	public static void samplerParameteri(int sampler, int name, int value) {
		if (sampler == 0 || !supportsSamplerObjects()) return;
		if (GL.getCapabilities().OpenGL33) GL33C.glSamplerParameteri(sampler, name, value);
		else ARBSamplerObjects.glSamplerParameteri(sampler, name, value);
	}
}
