// Stand-in for the Fabric loader: a mod's id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String id, Version version) {
    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
