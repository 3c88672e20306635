// Stand-in for Minecraft: groups of chunk layers drawn together.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE,
    TRANSLUCENT
}
