// Stand-in for Minecraft: block models by state; a block's particle sprite is named after its id.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public TextureAtlasSprite getParticleIcon(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return new TextureAtlasSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
    }
}
