package net.draverix.bridge;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public class KeyBindingsRegistry {

    // Unbound until the player binds it in the controls.
    public static KeyMapping GUI_PHYSICS = new KeyMapping("key.physicsmod.gui_physics", InputConstants.UNKNOWN.getValue(), "key.categories.physicsmod");

}
