// Stand-in for Iris: builds a program's sampler bindings from its resource layout.
package net.irisshaders.iris.samplers;

import java.util.ArrayList;
import java.util.List;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;

public class ProgramSamplers {
    /** One draw texture sampler as added: the binding, whether it is for the shadow pass, the sampler names. */
    public record DrawTexture(SamplerHolder.TextureBinding binding, boolean shadow, List<String> names) {
    }

    private final ShaderResourceLayout layout;
    private final List<DrawTexture> drawTextures = new ArrayList<>();
    private boolean finished;

    public ProgramSamplers(ShaderResourceLayout layout) {
        this.layout = layout;
    }

    public ShaderResourceLayout getLayout() {
        return layout;
    }

    public void addDrawTextureSampler(SamplerHolder.TextureBinding binding, boolean shadow, String... names) {
        if (finished) throw new IllegalStateException("Samplers already finished");
        drawTextures.add(new DrawTexture(binding, shadow, List.of(names)));
    }

    public void finish() {
        finished = true;
    }

    /** Host side: the draw textures added, and whether finish ran. */
    public List<DrawTexture> drawTextures() {
        return drawTextures;
    }

    public boolean isFinished() {
        return finished;
    }
}
