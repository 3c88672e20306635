// Stand-in for Minecraft: the chunk sections of a frame (a type here; its draw is a mixin target).
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender {
    public static class ImprovedFogTextures {
    }
}
