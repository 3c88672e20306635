/*
 * Runs the tessellation and texture-binding handlers of the Iris mixins directly on plain
 * instances, setting by reflection the fields they read. The handlers are expected to turn a
 * requested patch size of 3 into 4 only for the ocean FFT pipeline's vertex layout, on both the GL
 * and Vulkan paths. The shader library is expected to return whatever patch size was set on it. A
 * volume texture's binding target is expected to follow its usage bits, and a binding with no view
 * keeps the target passed in.
 */
package net.draverix.mixins.iris;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.draverix.physics.smoke.fire.FirePipelines;
import net.draverix.render.shader.PhysicsShaders;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.vulkan.VulkanGraphicsPipeline;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL31C;

/** No mixin runtime here: the handlers are run as the injections would run them. */
class TessellationMixinsTest {
    /**
     * The first vertex binding of the ocean FFT pipeline; the handlers compare a pipeline's layout
     * against this value.
     */
    private static final VertexFormat OCEAN = PhysicsShaders.PHYSICS_OCEAN_FFT_PIPELINE.getVertexBindings().get(0);

    /**
     * Takes the first declared method with the given name and ignores parameter types, so a
     * handler looked up here must not be overloaded.
     */
    private static Object call(Class<?> mixin, Object target, String name, Object... args) throws Exception {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    void oceanPipelinesDrawPatchesOfFourAndVolumeTexturesBindByUsage() throws Exception {
        // An empty anonymous subclass gives an instance on which the handler methods can be
        // invoked.
        MixinGlGraphicsPipeline gl = new MixinGlGraphicsPipeline() {
        };
        // The handler reads the pipeline layout from this field, so each case swaps in a new
        // PipelineState before calling it.
        Field state = MixinGlGraphicsPipeline.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(gl, new PipelineState(List.of(OCEAN)));
        // A request for 3 patch vertices becomes 4 when the only binding is the ocean layout; the
        // fire quad format and a plain position format below stay at 3.
        assertEquals(4, call(MixinGlGraphicsPipeline.class, gl, "physicsmod$quadPatches", 3));
        state.set(gl, new PipelineState(List.of(FirePipelines.QUAD_FORMAT)));
        assertEquals(3, call(MixinGlGraphicsPipeline.class, gl, "physicsmod$quadPatches", 3));
        state.set(gl, new PipelineState(List.of(DefaultVertexFormat.POSITION)));
        assertEquals(3, call(MixinGlGraphicsPipeline.class, gl, "physicsmod$quadPatches", 3), "the ocean's layout, not its format");

        MixinVulkanGraphicsPipeline vulkan = new MixinVulkanGraphicsPipeline() {
        };
        assertEquals(4, call(MixinVulkanGraphicsPipeline.class, vulkan, "physicsmod$quadPatches", 3, new VulkanGraphicsPipeline.WorldState(List.of(OCEAN))));
        // With no world state there is no layout to match, so the requested 3 comes back
        // unchanged.
        assertEquals(3, call(MixinVulkanGraphicsPipeline.class, vulkan, "physicsmod$quadPatches", 3, null));
        MixinVulkanShaderLibrary library = new MixinVulkanShaderLibrary() {
        };
        // Once 4 is set on the library, its handler answers 4 even though 3 is requested.
        library.physicsmod$setPatchVertices(4);
        assertEquals(4, call(MixinVulkanShaderLibrary.class, library, "physicsmod$quadPatches", 3));

        MixinGlShaderBindings bindings = new MixinGlShaderBindings() {
        };
        int[] targets = new int[3];
        // Each usage also carries 4. The 0x80 bit is expected to bind as a 3D texture, the 0x200
        // bit as a 2D array, and neither bit leaves the incoming 2D target.
        int[] usages = {0x80 | 4, 0x200 | 4, 4};
        for (int i = 0; i < 3; i++) {
            // A 1x1 single-layer texture is enough, since only its usage decides the target.
            GpuTextureView view = new GpuTextureView(new GpuTexture("t", usages[i], GpuFormat.R8_UNORM, 1, 1, 1, 1), 0, 1);
            targets[i] = (int) call(MixinGlShaderBindings.class, bindings, "physicsmod$volumeTextureTarget", GL11C.GL_TEXTURE_2D,
                    new SamplerHolder.TextureBinding.Resolved(view));
        }
        assertArrayEquals(new int[] {GL12.GL_TEXTURE_3D, GL31C.GL_TEXTURE_2D_ARRAY, GL11C.GL_TEXTURE_2D}, targets);
        // A resolved binding without a view falls back to the target handed in.
        assertEquals(GL11C.GL_TEXTURE_2D, call(MixinGlShaderBindings.class, bindings, "physicsmod$volumeTextureTarget", GL11C.GL_TEXTURE_2D,
                new SamplerHolder.TextureBinding.Resolved(null)));
    }
}
