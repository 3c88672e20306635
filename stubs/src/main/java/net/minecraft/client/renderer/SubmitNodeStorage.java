// Stand-in for Minecraft: the level renderer's store of submitted geometry (a type here).
package net.minecraft.client.renderer;

public class SubmitNodeStorage implements SubmitNodeCollector {
}
