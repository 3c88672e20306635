// Stand-in for Minecraft: the game's shared bind group layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = uniform("Globals", UniformType.UNIFORM_BUFFER);
    public static final BindGroupLayout PROJECTION = uniform("Projection", UniformType.UNIFORM_BUFFER);
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = uniform("DynamicTransforms", UniformType.UNIFORM_BUFFER);
    public static final BindGroupLayout FOG = uniform("Fog", UniformType.UNIFORM_BUFFER);
    public static final BindGroupLayout LIGHTING = uniform("Lighting", UniformType.UNIFORM_BUFFER);
    public static final BindGroupLayout SAMPLER0 = uniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER);
    public static final BindGroupLayout SAMPLER2 = uniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER);

    private static BindGroupLayout uniform(String name, UniformType type) {
        return BindGroupLayout.builder().withUniform(name, type).build();
    }
}
