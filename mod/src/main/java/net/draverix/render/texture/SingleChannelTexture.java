/*
 * Builds a one-channel GPU texture with a full mip chain from a loaded image. It first copies the
 * first byte of every pixel into one off-heap buffer. It then uploads each level and, between
 * uploads, shrinks the buffer's contents in place with reduceMip. The sampler's wrapping and
 * filtering come from the contents' clamp and blur flags. createTexture owns the buffer and frees
 * it on every exit; on an unchecked failure it also closes any view or texture it already created
 * before rethrowing.
 */
package net.draverix.render.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureProvider2d;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

public final class SingleChannelTexture extends TextureProvider2d {

	@Override
	public TextureResources createTexture(TextureContents textureContents, Identifier resourceLocation) {
        NativeImage nativeImage = textureContents.image();
        int width = nativeImage.getWidth();
        int height = nativeImage.getHeight();
        // Gives floor(log2(min side)) + 1 levels, enough to halve the smaller side down to 1. For
        // example, 256x128 uses min 128, which has 24 leading zeros, so 32 - 24 = 8 levels.
        int mipLevels = 32 - Integer.numberOfLeadingZeros(Math.min(width, height));
        GpuDevice gpuDevice = RenderSystem.getDevice();
        GpuTexture texture = null;
        GpuTextureView textureView = null;
        // One byte per pixel. multiplyExact throws ArithmeticException instead of wrapping when
        // width*height overflows an int. The memory is off-heap and is released only by the
        // finally block.
        ByteBuffer levelBuffer = MemoryUtil.memAlloc(Math.multiplyExact(width, height));

        try {
            // Keep only the first channel of each source pixel
            ByteBuffer source = nativeImage.getPixelBytes();
            int components = nativeImage.format().components();
            // Treats the pixel bytes as tightly packed, so pixel i starts at i*components. With 4
            // components, pixel 3 reads byte 12.
            for (int i = 0; i < levelBuffer.capacity(); i++) {
                levelBuffer.put(i, source.get(i * components));
            }

            texture = gpuDevice.createTexture(resourceLocation::toString, 5,
                    GpuFormat.R8_UNORM, width, height, 1, mipLevels);
            textureView = gpuDevice.createTextureView(texture);

            CommandEncoder commandEncoder = gpuDevice.createCommandEncoder();
            int levelWidth = width;
            int levelHeight = height;
            for (int mipLevel = 0; mipLevel < mipLevels; mipLevel++) {
                // The buffer keeps the full level-0 capacity, so the limit trims each upload to
                // the current level's bytes. A 6x4 image uploads 24 bytes, then 6 for 3x2, then 1
                // for 1x1.
                levelBuffer.limit(levelWidth * levelHeight);
                commandEncoder.writeToTexture(texture, levelBuffer, mipLevel, 0, 0, 0, levelWidth, levelHeight);
                // No reduction after the last level, because nothing would upload the result.
                if (mipLevel + 1 < mipLevels) {
                    reduceMip(levelBuffer, levelWidth, levelHeight);
                    // Halves each side with a floor of 1, the same way reduceMip computes its
                    // output size, so the next limit matches what it wrote.
                    levelWidth = Math.max(1, levelWidth >> 1);
                    levelHeight = Math.max(1, levelHeight >> 1);
                }
            }
            // Submits all level writes together after the whole chain is queued.
            commandEncoder.submit();

            AddressMode addressMode = textureContents.clamp() ? AddressMode.CLAMP_TO_EDGE : AddressMode.REPEAT;
            FilterMode filterMode = textureContents.blur() ? FilterMode.LINEAR : FilterMode.NEAREST;
            GpuSampler sampler = RenderSystem.getSamplerCache().getSampler(addressMode, addressMode, filterMode, filterMode, true);
            return new TextureResources(texture, textureView, sampler);
        } catch (RuntimeException | Error exception) {
            if (textureView != null) {
                textureView.close();
            }
            if (texture != null) {
                texture.close();
            }
            throw exception;
        } finally {
            // Runs whether the method returns or throws, so the native buffer never outlives the
            // call.
            MemoryUtil.memFree(levelBuffer);
        }
	}

    // Downsamples one level in place by averaging 2x2 blocks
    static void reduceMip(ByteBuffer levelBuffer, int width, int height) {
        // Same halving rule as the caller, so a 1-pixel side stays 1.
        int nextWidth = Math.max(1, width >> 1);
        int nextHeight = Math.max(1, height >> 1);
        for (int y = 0; y < nextHeight; y++) {
            int sourceY0 = y * 2 * width;
            // For an odd height the second row clamps to the last row. When height is 1, both rows
            // are row 0.
            int sourceY1 = Math.min(y * 2 + 1, height - 1) * width;
            for (int x = 0; x < nextWidth; x++) {
                int sourceX0 = x * 2;
                // The clamp only takes effect when width is 1, making both samples the same
                // column.
                int sourceX1 = Math.min(sourceX0 + 1, width - 1);
                int sum = (levelBuffer.get(sourceY0 + sourceX0) & 0xFF)
                        + (levelBuffer.get(sourceY0 + sourceX1) & 0xFF)
                        + (levelBuffer.get(sourceY1 + sourceX0) & 0xFF)
                        + (levelBuffer.get(sourceY1 + sourceX1) & 0xFF);
                // Adding 2 before dividing rounds to the nearest value: 10+11+11+11 = 43 gives
                // 45/4 = 11. The largest sum, 1020, still fits a byte, and the & 0xFF reads above
                // treat bytes as unsigned. The write index y*nextWidth+x is never above this
                // block's first read index, 2y*width+2x, so an output never overwrites a byte that
                // a later block still reads.
                levelBuffer.put(y * nextWidth + x, (byte) ((sum + 2) / 4));
            }
        }
    }
}
