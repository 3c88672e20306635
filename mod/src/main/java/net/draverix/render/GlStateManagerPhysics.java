package net.draverix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

/** The game's OpenGL state manager, for the mod's own GL calls that must keep its caches right. */
public final class GlStateManagerPhysics {
	private GlStateManagerPhysics() {
	}

	public static GlStateManager stateManager() {
		return ((GlDevice) ((FrontendGpuDevice) RenderSystem.getDevice()).backend).stateManager();
	}
}
