// Stand-in for the game's image class: pixels in a direct buffer.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    public NativeImage(Format format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * format.components()).order(ByteOrder.nativeOrder());
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getPixelBytes() {
        return pixels;
    }

    /**
     * close does nothing in this stub, unlike the game's NativeImage, which frees its native pixel
     * memory.
     */
    @Override
    public void close() {
    }

    public enum Format {
        RGBA(4),
        RGB(3),
        LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }
}
