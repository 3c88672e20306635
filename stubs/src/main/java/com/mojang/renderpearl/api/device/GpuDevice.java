// Stand-in for the game's render device API: creates textures, views and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

public interface GpuDevice {
    GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    CommandEncoder createCommandEncoder();
}
