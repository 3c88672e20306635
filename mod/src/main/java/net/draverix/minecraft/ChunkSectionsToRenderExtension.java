package net.draverix.minecraft;

/**
 * Implemented by the chunk list of a frame (MixinChunkSectionsToRender): links it to the level renderer that made it.
 */
public interface ChunkSectionsToRenderExtension {
    void physicsmod$setRenderer(LevelRendererAccessor renderer);
}
