// Stand-in for Iris: the resources a patched program declares.
package net.irisshaders.iris.pipeline.transform;

import java.util.List;

public record ShaderResourceLayout(List<Descriptor> descriptors) {
    public enum Kind {
        SAMPLER,
        UNIFORM_BLOCK
    }

    /** One declared resource: its name, kind and GLSL type (SAMPLER_2D, SAMPLER_BUFFER, ...). */
    public record Descriptor(String name, Kind kind, String type) {
    }
}
