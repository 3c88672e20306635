// Stand-in for Minecraft: a tag of saved or synced data (only passed along here).
package net.minecraft.nbt;

public class CompoundTag {
}
