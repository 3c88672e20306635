// Stand-in for Minecraft: the loaded models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;

public class ModelManager {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }
}
