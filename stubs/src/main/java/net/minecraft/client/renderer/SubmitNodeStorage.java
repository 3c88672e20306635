// Stand-in for Minecraft: the level renderer's store of submitted geometry (a type here); a submitted model keeps its render state.
package net.minecraft.client.renderer;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public record ModelSubmit<S>(S state) {
    }
}
