/*
 * Runs one draw pass of the mod's effects in raw OpenGL. The constructor builds a framebuffer over
 * the descriptor's colour textures and optional depth texture, sets viewport, depth and clear
 * state, and binds its own vertex array. setPipeline must come before bindTexture, setUniform,
 * setVertexBuffer and draw, because each of them reads the current program; setPipeline also sets
 * blending and fills any Fog block. Texel views, the fog buffer, the vertex array and the
 * framebuffer live until close, and a pass throws unless an effects scope is open.
 */
package net.draverix.render.gl;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.draverix.opengl.GL32Compat;

import org.joml.Vector4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL14C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL31C.*;

public final class RenderPass implements AutoCloseable {
    public record RenderArea(int x, int y, int width, int height) {
    }

    private final int framebuffer, vao;
    private final List<Integer> texelViews = new ArrayList<>();
    private GpuBuffer fog;
    private GlProgram pipeline;

    public RenderPass(final RenderPassDescriptor descriptor) {
        if (!GlStateSnapshot.hasEffectsScope()) {
            throw new IllegalStateException("Physics render passes require an enclosing EFFECTS scope");
        }

        this.framebuffer = glGenFramebuffers();
        this.vao = glGenVertexArrays();
        try {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, this.framebuffer);
            // Colour attachment i is bound to GL_COLOR_ATTACHMENT0 + i and listed as draw buffer
            // i, so fragment output i writes attachment i. At least one colour attachment is
            // needed, because the default viewport reads the first.
            final int[] attachments = new int[descriptor.colors.size()];
            for (int index = 0; index < attachments.length; index++) {
                final GpuTexture texture = descriptor.colors.get(index).view().texture();
                attachments[index] = GL_COLOR_ATTACHMENT0 + index;
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, attachments[index], texture.target, texture.handle(), 0);
            }
            glDrawBuffers(attachments);
            if (descriptor.depth != null) {
                final GpuTexture depth = descriptor.depth.texture();
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, depth.target, depth.handle(), 0);
            }
            if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Physics effect framebuffer is incomplete");
            }

            final GpuTexture first = descriptor.colors.get(0).view().texture();
            final RenderArea area = descriptor.area == null ? new RenderArea(0, 0, first.width, first.height) : descriptor.area;
            glViewport(area.x, area.y, area.width, area.height);
            glDisable(GL_SCISSOR_TEST);
            // A pass with a depth attachment tests and writes depth; one without draws over everything.
            glDepthMask(descriptor.depth != null);
            if (descriptor.depth != null) {
                glEnable(GL_DEPTH_TEST);
            } else {
                glDisable(GL_DEPTH_TEST);
            }
            glDisable(GL_CULL_FACE);

            // The colour mask is reset before clearing because glClearBufferfv honours it; a mask
            // left off by earlier code would keep stale contents.
            for (int index = 0; index < attachments.length; index++) {
                glColorMaski(index, true, true, true, true);
                final Optional<Vector4f> clear = descriptor.colors.get(index).clear();
                if (clear.isPresent()) {
                    final Vector4f color = clear.get();
                    glClearBufferfv(GL_COLOR, index, new float[]{color.x, color.y, color.z, color.w});
                }
            }
            // The depth clear works only because the depth mask was set true above for a pass with
            // depth.
            if (descriptor.depth != null && descriptor.depthClear.isPresent()) {
                glClearBufferfv(GL_DEPTH, 0, new float[]{(float) descriptor.depthClear.getAsDouble()});
            }
            glBindVertexArray(this.vao);
        } catch (RuntimeException | Error throwable) {
            close();
            throw throwable;
        }
    }

    public void setPipeline(final GlProgram program) {
        this.pipeline = program;
        glUseProgram(program.handle());

        // Blend modes map as follows: REPLACE turns blending off, PREMULTIPLIED uses ONE and
        // ONE_MINUS_SRC_ALPHA, ADDITIVE uses ONE and ONE, and ALPHA_ADDITIVE uses SRC_ALPHA and
        // ONE. Each uses addition, with the same factors for alpha.
        int source = GL_ONE;
        int destination = GL_ZERO;
        if (program.blend == GlProgram.Blend.PREMULTIPLIED) destination = GL_ONE_MINUS_SRC_ALPHA;
        if (program.blend == GlProgram.Blend.ADDITIVE || program.blend == GlProgram.Blend.ALPHA_ADDITIVE) destination = GL_ONE;
        if (program.blend == GlProgram.Blend.ALPHA_ADDITIVE) source = GL_SRC_ALPHA;

        // Only draw buffers 0 and 1 get blend state, the same two outputs GlProgram binds names
        // to.
        for (int index = 0; index < 2; index++) {
            if (program.blend == GlProgram.Blend.REPLACE) {
                glDisablei(GL_BLEND, index);
            } else {
                glEnablei(GL_BLEND, index);
            }
            if (GL.getCapabilities().OpenGL40) {
                GL40C.glBlendFuncSeparatei(index, source, destination, source, destination);
                GL40C.glBlendEquationSeparatei(index, GL_FUNC_ADD, GL_FUNC_ADD);
            } else if (GL.getCapabilities().GL_ARB_draw_buffers_blend) {
                ARBDrawBuffersBlend.glBlendFuncSeparateiARB(index, source, destination, source, destination);
                ARBDrawBuffersBlend.glBlendEquationSeparateiARB(index, GL_FUNC_ADD, GL_FUNC_ADD);
            } else if (index == 0) {
                // Without per-attachment blending only the global state can be set.
                glBlendFuncSeparate(source, destination, source, destination);
                glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
            }
        }

        // The 48-byte fog buffer is made once per pass and refilled from the current fog state on
        // each setPipeline. It is bound at uniform binding point 1, separate from point 0, which
        // setUniform uses.
        final int fogBlock = GL31C.glGetUniformBlockIndex(program.handle(), "Fog");
        if (fogBlock != -1) {
            if (this.fog == null) {
                this.fog = GpuDevice.INSTANCE.createBuffer(() -> "Physics 1.21.1 fog", GpuBuffer.USAGE_UNIFORM, 3L * 16L);
            }
            try (final MemoryStack stack = MemoryStack.stackPush()) {
                // Fog block: RGBA color followed by six range floats.
                final ByteBuffer data = stack.calloc(3 * 16);
                final float[] color = RenderSystem.getShaderFogColor();
                data.putFloat(color[0]).putFloat(color[1]).putFloat(color[2]).putFloat(color[3]);
                final boolean sphere = RenderSystem.getShaderFogShape() == FogShape.SPHERE;
                final float fogStart = RenderSystem.getShaderFogStart();
                final float fogEnd = RenderSystem.getShaderFogEnd();
                // For a spherical fog, start and end fill the first pair and the second pair is
                // pushed out to 1e30; any other shape swaps the pairs. The last two floats both
                // carry the fog end.
                data.putFloat(sphere ? fogStart : 1.0E30F)
                        .putFloat(sphere ? fogEnd : 1.0E30F)
                        .putFloat(sphere ? 1.0E30F : fogStart)
                        .putFloat(sphere ? 1.0E30F : fogEnd)
                        .putFloat(fogEnd)
                        .putFloat(fogEnd);
                // The ten floats leave the position at 40, so without rewinding only the last 8
                // zero bytes of the 48 would be uploaded.
                data.position(0);
                GpuDevice.INSTANCE.createCommandEncoder().writeToBuffer(this.fog.slice(), data);
            }
            GL31C.glUniformBlockBinding(program.handle(), fogBlock, 1);
            GL30C.glBindBufferBase(GL_UNIFORM_BUFFER, 1, this.fog.handle());
        }
    }

    public void bindTexture(final String name, final GpuTextureView view, final GpuSampler sampler) {
        // A sampler the program does not declare is skipped. A null sampler binds sampler 0 on the
        // unit.
        final int location = this.pipeline.uniform(name);
        if (location < 0) {
            return;
        }
        final int unit = this.pipeline.textureUnit(name);
        glActiveTexture(GL_TEXTURE0 + unit);
        final GpuTexture texture = view.texture();
        glBindTexture(texture.target, texture.handle());
        GL32Compat.bindSampler(unit, sampler == null ? 0 : sampler.handle);
        glUniform1i(location, unit);
    }

    public void setUniform(final String name, final GpuBuffer buffer) {
        // Every uniform block goes to binding point 0, so within one program only the block set
        // last keeps its buffer.
        final int block = GL31C.glGetUniformBlockIndex(this.pipeline.handle(), name);
        if (block != -1) {
            GL31C.glUniformBlockBinding(this.pipeline.handle(), block, 0);
            GL30C.glBindBufferBase(GL_UNIFORM_BUFFER, 0, buffer.handle());
            return;
        }

        final int location = this.pipeline.uniform(name);
        if (location < 0) {
            return;
        }

        // Not a uniform block: expose the buffer through a texel buffer view, deleted on close.
        final int texture = glGenTextures();
        this.texelViews.add(texture);
        final int unit = this.pipeline.textureUnit(name);
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_BUFFER, texture);
        // PhysicsSmokeMeta is read as one unsigned 32-bit value per texel and any other name as
        // four floats per texel. Each such call makes a new texture.
        GL31C.glTexBuffer(GL_TEXTURE_BUFFER, name.equals("PhysicsSmokeMeta") ? GL_R32UI : GL_RGBA32F, buffer.handle());
        GL32Compat.bindSampler(unit, 0);
        glUniform1i(location, unit);
    }

    public void setVertexBuffer(final int slot, final GpuBufferSlice slice) {
        // Attribute 0 reads three position floats at the slice offset. A 20-byte stride means
        // three position floats plus two UV floats, so attribute 1 starts 12 bytes in; any other
        // stride disables attribute 1.
        glBindVertexArray(this.vao);
        glBindBuffer(GL_ARRAY_BUFFER, slice.buffer().handle());
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, this.pipeline.stride, slice.offset());
        if (this.pipeline.stride == 20) {
            glEnableVertexAttribArray(1);
            glVertexAttribPointer(1, 2, GL_FLOAT, false, 20, slice.offset() + 12);
        } else {
            glDisableVertexAttribArray(1);
        }
    }

    public void draw(final int vertexCount, final int instances, final int firstVertex, final int firstInstance) {
        // Only a zero instance offset is accepted, and every draw is sent as plain triangles, each
        // made of three consecutive vertices.
        if (firstInstance != 0) {
            throw new IllegalArgumentException("Instance offset");
        }
        GL31C.glDrawArraysInstanced(GL_TRIANGLES, firstVertex, vertexCount, instances);
    }

    @Override
    public void close() {
        // Only objects this pass created are deleted; the attached textures outlive the
        // framebuffer that referenced them.
        for (final int texture : this.texelViews) {
            glDeleteTextures(texture);
        }
        this.texelViews.clear();
        if (this.fog != null) {
            this.fog.close();
            this.fog = null;
        }
        glDeleteVertexArrays(this.vao);
        glDeleteFramebuffers(this.framebuffer);
    }
}
