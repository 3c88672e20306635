package net.draverix.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/** Sprites for block particles. */
public class ParticleSpawner {
    /** The sprite the block's break particles use. */
    public static TextureAtlasSprite getBlockParticleSprite(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockModelShaper().getParticleIcon(state);
    }
}
