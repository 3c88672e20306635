// Stand-in for Minecraft: what an entity's renderer extracted from the entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public boolean displayFireAnimation;
}
