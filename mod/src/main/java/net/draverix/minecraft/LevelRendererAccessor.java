package net.draverix.minecraft;

import net.draverix.render.MainRenderer;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Implemented by the level renderer (MixinLevelRenderer): its MainRenderer and the level it draws.
 */
public interface LevelRendererAccessor {
    MainRenderer physicsmod$getMainRenderer();

    ClientLevel physicsmod$getLevel();
}
