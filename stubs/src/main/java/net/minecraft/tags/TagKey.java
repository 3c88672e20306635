// Stand-in for Minecraft: the key of a tag of registry entries.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
