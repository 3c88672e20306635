/*
 * Builds a vanilla Button from a label, a press action and its bounds in one call.
 */
package net.draverix.physics.settings;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ButtonSettings {
	public static Button builder(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
		return Button.builder(message, onPress).bounds(x, y, width, height).build();
	}
}
