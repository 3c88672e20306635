// Stand-in for Iris: a shader-pack program for one of the game's pipelines (a mixin target here).
package net.irisshaders.iris.pipeline.programs;

import java.util.Map;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class ExtendedShader {
    private String name;
    private Map<PatchShaderType, String> sources;
    private Map<String, Object> drawResources;

    public String getName() {
        return name;
    }
}
