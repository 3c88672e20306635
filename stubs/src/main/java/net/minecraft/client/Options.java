// Stand-in for Minecraft: the game options (the use key; passed along by screens).
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", -1, "key.categories.gameplay");
}
