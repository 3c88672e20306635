/*
 * Checks a render pass on a hidden GL context. The pass is given a depth texture and a clear depth
 * of 0.25. It must enable the depth test while it is open and leave every texel of that texture at
 * 0.25 once closed.
 */
package net.draverix.render.gl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;
import java.util.OptionalDouble;
import net.draverix.render.HiddenGlContext;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

class CommandEncoderTest {
    @Test
    void aPassGivenADepthTextureAndAClearValueClearsItAndTestsDepth() {
        // The raw GL calls below need a current context, so one is made current before anything
        // else.
        HiddenGlContext.makeCurrent();
        int depthTexture = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexture);
        // Every texel starts at 1, so reading 0.25 later can only come from the pass's clear.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_COMPONENT32F, 4, 4, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT,
                new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        GpuTexture color = GpuTexture.create(GpuFormat.RGBA8_UNORM, 4, 4, 1, false);
        // The snapshot is taken before the pass and closed in finally, so GL state is restored
        // even when the assertion inside the pass fails.
        GlStateSnapshot state = new GlStateSnapshot(GlStateSnapshot.Profile.EFFECTS);
        try (RenderPass pass = GpuDevice.INSTANCE.createCommandEncoder().createRenderPass(() -> "depth", new GpuTextureView(color),
                Optional.of(new Vector4f()), GpuTextureView.external(depthTexture, 4, 4), OptionalDouble.of(0.25))) {
            assertTrue(GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST));
        } finally {
            try {
                state.close();
            } catch (AssertionError noMixinRuntime) {
                // The scope still ends: only restoring the game's shader cache needs ShaderInstanceAccessor, which Mixin fills in.
            }
        }
        float[] depth = new float[16];
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexture);
        // The read happens after the pass and the snapshot are closed, so the clear must already
        // have been issued by then.
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, depth);
        for (float value : depth) assertEquals(0.25F, value);
        color.close();
        GL11C.glDeleteTextures(depthTexture);
    }
}
