// Stand-in for Minecraft: the built-in sounds the project plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));
    public static final SoundEvent WOODEN_PRESSURE_PLATE_CLICK_OFF = new SoundEvent(Identifier.withDefaultNamespace("block.wooden_pressure_plate.click_off"));
}
