/*
 * Runs the Iris ExtendedShader mixin's handlers against its own fields, set by reflection.
 * compactInputs rewrites the vertex source of a physics-named program whose formats are the fire
 * formats, caches the result by format list, and leaves vanilla formats alone. drawUniforms puts a
 * draw block into the resources map. namedSamplers registers the physics samplers ahead of the
 * original sampler setup, and those samplers read their texture from the shader's drawResources
 * when the binding is read, not when it is created.
 */
package net.draverix.mixins.iris;

import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draverix.compat.IrisDrawState;
import net.draverix.physics.smoke.fire.FirePipelines;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.samplers.ProgramSamplers;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No mixin runtime here: the handlers run on the mixin's own fields, as they would on Iris's program. */
class MixinExtendedShaderTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh shader and
     * field values do not carry over.
     */
    private final MixinExtendedShader shader = new MixinExtendedShader() {
    };

    /**
     * Finds the handler by name alone, so overloaded names would resolve to whichever one
     * getDeclaredMethods lists first.
     */
    private Object call(String name, Object... args) throws Exception {
        Method method = Arrays.stream(MixinExtendedShader.class.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(shader, args);
    }

    private void set(String field, Object value) throws Exception {
        Field f = MixinExtendedShader.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(shader, value);
    }

    @Test
    void physicsProgramsArePatchedGetTheirDrawBlockAndTextures() throws Exception {
        set("name", "physics_fire_flame");
        set("sources", Map.of(PatchShaderType.VERTEX, "#version 330 core\nin vec4 Color;\nout vec4 c;\nvoid main() { c = Color; }\n"));
        // These are the fire quad and instance formats, which mark the program as one of the
        // physics pipelines.
        List<VertexFormat> formats = List.of(FirePipelines.QUAD_FORMAT, FirePipelines.INSTANCE_FORMAT);
        CallbackInfoReturnable<Map<PatchShaderType, String>> info = new CallbackInfoReturnable<>("inputSources", true);
        // The handler sets the return value; the vertex input Color is read through
        // physics_draw_Color in the rewritten source.
        call("physicsmod$compactInputs", formats, info);
        assertTrue(info.getReturnValue().get(PatchShaderType.VERTEX).contains("c = (vec4(physics_draw_Color));"));
        CallbackInfoReturnable<Map<PatchShaderType, String>> again = new CallbackInfoReturnable<>("inputSources", true);
        // An equal but newly built list returns the identical map, so the cache is keyed by list
        // equality, not by identity.
        call("physicsmod$compactInputs", List.of(FirePipelines.QUAD_FORMAT, FirePipelines.INSTANCE_FORMAT), again);
        assertSame(info.getReturnValue(), again.getReturnValue(), "cached per format list");
        CallbackInfoReturnable<Map<PatchShaderType, String>> vanilla = new CallbackInfoReturnable<>("inputSources", true);
        // With only a vanilla format the handler does not cancel, and Iris's own source is used.
        call("physicsmod$compactInputs", List.of(DefaultVertexFormat.ENTITY), vanilla);
        assertFalse(vanilla.isCancelled());

        // IrisDrawState's constructor is private, so it is opened by reflection to give the
        // handler a draw state under STATE_KEY.
        Constructor<IrisDrawState> created = IrisDrawState.class.getDeclaredConstructor();
        created.setAccessible(true);
        // A mutable map is needed because the handler adds the BLOCK entry, a buffer slice 240
        // bytes long.
        Map<String, Object> resources = new HashMap<>(Map.of(IrisDrawState.STATE_KEY, created.newInstance()));
        call("physicsmod$drawUniforms", resources);
        assertEquals(240, ((GpuBufferSlice) resources.get(IrisDrawState.BLOCK)).length());

        ProgramSamplers samplers = new ProgramSamplers(new ShaderResourceLayout(List.of(
                new ShaderResourceLayout.Descriptor("physics_fire_noise", ShaderResourceLayout.Kind.SAMPLER, "SAMPLER_2D"),
                new ShaderResourceLayout.Descriptor("physics_fire_words", ShaderResourceLayout.Kind.SAMPLER, "SAMPLER_BUFFER"),
                new ShaderResourceLayout.Descriptor("Sampler0", ShaderResourceLayout.Kind.SAMPLER, "SAMPLER_2D"))));
        // The operation stands in for the original sampler setup; by the time it runs, the handler
        // has already added exactly one draw texture, and finishing the samplers stays the
        // original call's job.
        call("physicsmod$namedSamplers", samplers, (Operation<Void>) args -> {
            assertEquals(1, ((ProgramSamplers) args[0]).drawTextures().size(), "physics samplers first");
            ((ProgramSamplers) args[0]).finish();
            return null;
        });
        assertTrue(samplers.isFinished());
        // The first draw texture, physics_fire_noise, is the one the handler added before the
        // original setup ran.
        ProgramSamplers.DrawTexture noise = samplers.drawTextures().get(0);
        assertEquals(List.of("physics_fire_noise"), noise.names());
        GpuTextureView view = new GpuTextureView(new GpuTexture("noise", 4, com.mojang.renderpearl.api.GpuFormat.R8_UNORM, 1, 1, 1, 1), 0, 1);
        set("drawResources", Map.of("physics_fire_noise", new TextureViewAndSampler(view, null)));
        // The view is looked up each time the binding is read, so replacing drawResources changes
        // the result, and a missing name throws IllegalStateException.
        assertSame(view, noise.binding().view().get(), "read from the draw resources when bound");
        set("drawResources", Map.of());
        assertThrows(IllegalStateException.class, () -> noise.binding().view().get());
    }
}
