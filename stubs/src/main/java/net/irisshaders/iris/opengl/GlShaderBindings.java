// Stand-in for Iris: binds a pack program's textures on OpenGL (a mixin target here).
package net.irisshaders.iris.opengl;

public class GlShaderBindings {
}
