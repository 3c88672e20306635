// Stand-in for Minecraft: a namespaced resource id.
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        // Any characters are taken here, while the game throws on an invalid namespace or path.
        return colon < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public int compareTo(Identifier other) {
        // This orders by namespace first, while the game compares paths first, then namespaces.
        return toString().compareTo(other.toString());
    }
}
