// Stand-in for Iris: the shader-pack preprocessor (a mixin target here).
package net.irisshaders.iris.shaderpack.preprocessor;

public class JcppProcessor {
}
