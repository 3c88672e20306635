// Stand-in for Fabric API: registers a mod's key mappings with the client's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        REGISTERED.add(keyMapping);
        return keyMapping;
    }
}
