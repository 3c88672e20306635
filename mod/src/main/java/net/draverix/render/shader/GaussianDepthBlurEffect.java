/*
 * Blurs an FBO's texture in two separable passes. The first pass samples the image along axis
 * (0,1) into an internal intermediate FBO. The second pass samples that intermediate along (1,0)
 * and writes back into the image. setImage must run before render. Both passes draw a bufferless
 * triangle with depth test and blending disabled, and the depth test is re-enabled afterwards.
 */
package net.draverix.render.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import net.draverix.opengl.FBO;
import net.draverix.opengl.Texture;
import net.draverix.opengl.VAO;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class GaussianDepthBlurEffect {
    private GaussianDepthBlurShader shader = new GaussianDepthBlurShader();
    /**
     * Intermediate target owned by this class, kept the same size as image and freed in destroy.
     */
    private FBO firstBlur;
    /**
     * Caller-owned target that is both the input of the first pass and the output of the second.
     * It is not destroyed here.
     */
    private FBO image;

    public void render(VAO emptyVAO, Matrix4f projection, float particleRadius) {
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        final int width = image.getTexture().getWidth();
        final int height = image.getTexture().getHeight();

        shader.bind();
        shader.uploadParameters(projection, particleRadius, width, height);

        // Each pass writes to a different FBO than the one it samples, so no texture is read and
        // written in the same draw.
        firstBlur.bind();

        shader.uploadAxis(0f, 1f, width, height);

        shader.uploadImage(image.getTexture().getID());
        emptyVAO.renderEmptyTriangle();

        image.bind();

        shader.uploadAxis(1f, 0f, width, height);

        shader.uploadImage(firstBlur.getTexture().getID());
        emptyVAO.renderEmptyTriangle();

        RenderSystem.enableDepthTest();
    }

    public void setImage(FBO image) {
        // The intermediate is rebuilt only on first use or when the image size changes. Otherwise
        // the existing two-channel float target is reused.
        if (firstBlur == null
                || firstBlur.getTexture().getWidth() != image.getTexture().getWidth()
                || firstBlur.getTexture().getHeight() != image.getTexture().getHeight()
        ) {
            if (firstBlur != null) {
                firstBlur.destroy();
            }

            firstBlur = new FBO();
            firstBlur.attachColorBuffer(Texture.createTexture(image.getTexture().getWidth(), image.getTexture().getHeight(),
                    GL30C.GL_RG32F, GL30C.GL_RG, GL11C.GL_FLOAT));
        }
        this.image = image;
    }

    public void destroy() {
        shader.destroy();

        // The intermediate is null if setImage was never called.
        if (firstBlur != null) {
            firstBlur.destroy();
        }
    }

    public void resize(int width, int height) {

    }
}
