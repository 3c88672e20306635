// Stand-in for Minecraft: the items the mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item();
    public static final Item STICK = new Item();

    private Items() {
    }
}
