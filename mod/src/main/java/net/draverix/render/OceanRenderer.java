package net.draverix.render;

public class OceanRenderer {
	/**
	 * Called when ocean tessellation is switched. The ocean renderer is not in the build yet, so
	 * there are no ocean shaders to reload.
	 */
	public static void reloadOceanShaders() {
	}
}
