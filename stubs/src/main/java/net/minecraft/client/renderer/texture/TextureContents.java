// Stand-in for Minecraft: a loaded texture image with its clamp and blur flags.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public record TextureContents(NativeImage image, boolean blur, boolean clamp) {
}
