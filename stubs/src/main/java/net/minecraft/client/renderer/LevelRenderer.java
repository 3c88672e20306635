// Stand-in for Minecraft: the level renderer; counts how often all chunks were marked for rebuild.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int rebuilds;
    public final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public void allChanged() {
        rebuilds++;
    }

    /** Host side: how often allChanged was called. */
    public int rebuilds() {
        return rebuilds;
    }
}
