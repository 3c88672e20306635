// Stand-in for Iris: the shader stages a shader-pack program is patched by.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX,
    TESS_CONTROL,
    FRAGMENT
}
