// Stand-in for the Fabric loader: one loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public record ModContainer(ModMetadata metadata) {
    public static ModContainer of(String id, String version) {
        return new ModContainer(new ModMetadata(id, Version.parse(version)));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
