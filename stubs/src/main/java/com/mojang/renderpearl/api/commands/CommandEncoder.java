// Stand-in for the game's render device API: copies data into textures and buffers at once.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import java.nio.ByteBuffer;

public class CommandEncoder {
    private int submits;

    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int x, int y,
            int width, int height) {
        int pixel = texture.getFormat().pixelSize();
        int levelWidth = texture.getWidth(mipLevel);
        int layerSize = levelWidth * texture.getHeight(mipLevel) * pixel;
        byte[] target = texture.levelBytes(mipLevel);
        for (int row = 0; row < height; row++) {
            int offset = layerSize * depthOrLayer + ((y + row) * levelWidth + x) * pixel;
            data.get(data.position() + row * width * pixel, target, offset, width * pixel);
        }
    }

    public void submit() {
        submits++;
    }

    public int submits() {
        return submits;
    }
}
