// Stand-in for the Fabric loader: knows the loaded mods and the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir = Path.of(System.getProperty("user.dir"), "run");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Host side: adds a mod as loaded. */
    public void addMod(ModContainer mod) {
        mods.add(mod);
    }

    /** Host side: removes a mod, so that the project sees it as absent. */
    public void removeMod(String id) {
        mods.removeIf(mod -> mod.getMetadata().getId().equals(id));
    }

    /** Host side: sets the game directory. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }
}
