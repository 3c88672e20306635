/*
 * Tests two mixins by invoking their handlers reflectively. The pipeline-builder handlers must
 * keep a dummy vertex attribute out of the attribute bindings and then record it against the
 * finished CreateInfo. This only works when they are called in order: begin, then one skip call
 * per element, then finish. The texture-references handler tracks an id returned by getTexture, so
 * that TextureHelper.currentTexture can swap a closed view for the manager's current one and
 * return null for views it never tracked.
 */
package net.draverix.mixins;

import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline.CreateInfo;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.draverix.opengl.TextureHelper;
import net.draverix.render.util.DummyPipelineAttributes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No mixin runtime here: the handlers are run as the injections would run them. */
class PipelineAndTextureMixinsTest {
    /**
     * Matches on the name alone and takes the first match, so each handler name it is used with
     * must be unique among the mixin's declared methods.
     */
    private static Method handler(Class<?> mixin, String name) {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method;
    }

    @Test
    void dummyAttributesAreLeftOutOfTheBindingsAndKeptForTheCreateInfo() throws Exception {
        VertexFormat format = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
                .addAttribute("DummyPadding", GpuFormat.RGBA32_FLOAT).build();
        MixinPipelineBuilder mixin = new MixinPipelineBuilder() {
        };
        List<CreateInfo.AttribBinding> bindings = new ArrayList<>();
        // Stands in for the wrapped add call, appending the binding passed as args[1], as the
        // original call would.
        Operation<Boolean> add = args -> bindings.add((CreateInfo.AttribBinding) args[1]);
        // beginAttributes runs before any skip call; casting null to Object passes one null
        // argument instead of a null varargs array.
        handler(MixinPipelineBuilder.class, "physicsmod$beginAttributes").invoke(mixin, (Object) null);
        Method skip = handler(MixinPipelineBuilder.class, "physicsmod$skipDummyAttributeBinding");
        for (int i = 0; i < 2; i++) {
            VertexFormatElement element = format.getElements().get(i);
            // Every call returns true; Position (i = 0) goes through the add operation, while
            // DummyPadding (i = 1) is held back, which leaves only binding 0 in the list.
            assertEquals(true, skip.invoke(mixin, bindings, new CreateInfo.AttribBinding(i, element.format()), add, format, element));
        }
        assertEquals(List.of(new CreateInfo.AttribBinding(0, GpuFormat.RGB32_FLOAT)), bindings);

        CreateInfo info = new CreateInfo(bindings);
        // finishAttributes receives the CreateInfo as the injection's return value, and the
        // held-back dummy is recorded against it at index 1, with nothing at index 0.
        handler(MixinPipelineBuilder.class, "physicsmod$finishAttributes").invoke(mixin, new CallbackInfoReturnable<>("generateBackendCreateInfo", false, info));
        assertEquals(GpuFormat.RGBA32_FLOAT, DummyPipelineAttributes.get(info, 1));
        assertNull(DummyPipelineAttributes.get(info, 0));
    }

    @Test
    void aClosedTrackedTextureViewIsResolvedAgainThroughTheTextureManager() throws Exception {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        Identifier id = Identifier.fromNamespaceAndPath("physicsmod", "textures/fire/ember_mask.png");
        TextureHandle texture = textures.getTexture(id);
        // Runs the handler as it would run after getTexture returns, which puts this id among the
        // tracked textures.
        handler(MixinTextureReferences.class, "physicsmod$trackTexture").invoke(new MixinTextureReferences(), id,
                new CallbackInfoReturnable<>("getTexture", false, texture));
        GpuTextureView old = texture.textureView();
        assertSame(old, TextureHelper.currentTexture(old), "an open view stays");

        // Closing the view and releasing the id forces currentTexture to fetch a fresh texture
        // through the manager instead of handing back the closed view.
        old.close();
        textures.release(id);
        GpuTextureView current = TextureHelper.currentTexture(old);
        assertSame(textures.getTexture(id).textureView(), current);
        assertFalse(current.isClosed());

        // This id never went through trackTexture, so its closed view cannot be resolved again and
        // currentTexture returns null.
        GpuTextureView untracked = textures.getTexture(Identifier.fromNamespaceAndPath("physicsmod", "untracked")).textureView();
        untracked.close();
        assertNull(TextureHelper.currentTexture(untracked));
    }
}
