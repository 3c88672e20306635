// Stand-in for Minecraft: a named tag of a registry.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
