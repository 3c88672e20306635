// Stand-in for Minecraft: the client's dispatcher of entity renderers.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
