// Stand-in for Fabric API: keeps the built-in resource packs a mod registers.
package net.fabricmc.fabric.api.resource.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    public static final Map<Identifier, PackActivationType> BUILTIN_PACKS = new LinkedHashMap<>();

    public static boolean registerBuiltinPack(Identifier id, ModContainer container, PackActivationType activationType) {
        // Always true here; Fabric API returns false when the mod lacks the pack.
        BUILTIN_PACKS.put(id, activationType);
        return true;
    }
}
