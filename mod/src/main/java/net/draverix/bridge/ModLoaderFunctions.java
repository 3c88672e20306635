/*
 * Wraps Fabric Loader queries for the rest of the mod: mod presence and versions, the game
 * directory, and registering a built-in resource pack. Every method is static and keeps no state,
 * reading the loader singleton on each call.
 */
package net.draverix.bridge;

import java.nio.file.Path;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.resources.Identifier;

public class ModLoaderFunctions {

    /**
     * Returns the version string of the physics mod, or null if it isn't loaded.
     */
    public static String getModVersion() {
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModMetadata metadata = container.getMetadata();
            // The id is matched case-insensitively, and the first matching mod's version is
            // returned.
            if (metadata.getId().equalsIgnoreCase("physicsmod")) {
                return metadata.getVersion().getFriendlyString();
            }
        }
        return null;
    }

    public static boolean isModLoaded(String modID) {
        return FabricLoader.getInstance().isModLoaded(modID);
    }

    /**
     * Returns false on any failure, such as an unparsable version string or a mod that is not
     * installed, since the empty Optional's get throws. For example, a required 1.2 against an
     * installed 1.3 compares below zero, so the result is true.
     */
    public static boolean isModVersionOrNewer(String modID, String version) {
        try {
            Version required = Version.parse(version);
            Version installed = FabricLoader.getInstance().getModContainer(modID).get().getMetadata().getVersion();
            return required.compareTo(installed) <= 0;
        } catch (Exception e) {
        }
        return false;
    }

    public static Path getGameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static String getModloader() {
        return "fabric";
    }

    public static void registerResourcePack(String namespace, String packName) {
        // Nothing is registered if the physicsmod container is absent; otherwise the pack is
        // always enabled and cannot be switched off.
        FabricLoader.getInstance().getModContainer("physicsmod").ifPresent(modContainer -> {
            ResourceLoader.registerBuiltinPack(Identifier.fromNamespaceAndPath(namespace, packName), modContainer, PackActivationType.ALWAYS_ENABLED);
        });
    }

}
