// Stand-in for Iris: its own sampler settings.
package net.irisshaders.iris.gl.sampler;

public class GlSampler {
    public static final GlSampler NEAREST = new GlSampler();
}
