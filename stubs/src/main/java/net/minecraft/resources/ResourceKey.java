// Stand-in for Minecraft: the key of an entry in a registry, typed by what the registry holds.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private ResourceKey() {
    }
}
