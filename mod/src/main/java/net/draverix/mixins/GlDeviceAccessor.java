/*
 * Mixin accessor returning the vertexArraySource field of a GlDevice: a function that produces a
 * VertexArray from a GlProgram and a pipeline's CreateInfo.
 */
package net.draverix.mixins;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.VertexArray;

import java.util.function.BiFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlDevice.class)
public interface GlDeviceAccessor {
    @Accessor("vertexArraySource")
    BiFunction<GlProgram, CompiledRenderPipeline.CreateInfo, VertexArray> physicsmod$getVertexArraySource();
}
