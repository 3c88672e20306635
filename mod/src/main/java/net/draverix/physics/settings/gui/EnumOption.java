/*
 * Shows an option row whose button reads the caption and the name of the current enum value.
 * Pressing it opens EnumSearchScreen with this option and a title key. setEnum stores the picked
 * value for the label and passes it to the setter.
 */
package net.draverix.physics.settings.gui;

import java.util.function.Consumer;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A row showing an enum value; its button opens the EnumSearchScreen to pick another. */
public class EnumOption extends LegacyOption {
	public Enum<?> selectedEnum;
	private final Screen screen;
	private final String titleKey;
	private final Consumer<Enum<?>> setter;

	public EnumOption(String caption, Screen screen, String titleKey, Enum<?> value, Consumer<Enum<?>> setter) {
		super(caption);
		this.screen = screen;
		this.titleKey = titleKey;
		this.selectedEnum = value;
		this.setter = setter;
	}

	public void setEnum(Object value) {
		// A value that is not an enum throws ClassCastException here, before the setter is called.
		selectedEnum = (Enum<?>) value;
		setter.accept(selectedEnum);
	}

	@Override
	public AbstractWidget createButton(Options gameOptions, int x, int y, int width) {
		// selectedEnum must not be null here, because name() is called on it when the label is
		// built.
		return ButtonSettings.builder(x, y, width, 20, Component.literal(caption + ": " + selectedEnum.name()),
			(button) -> Minecraft.getInstance().setScreenAndShow(new EnumSearchScreen(screen, this, titleKey)));
	}
}
