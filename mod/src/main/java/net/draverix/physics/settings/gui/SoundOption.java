/*
 * A settings row that shows a sound id and lets the user choose another. The row's button opens a
 * SoundSearchScreen, which receives the screen to return to and this option.
 */
package net.draverix.physics.settings.gui;

import java.util.function.Consumer;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.animation.SoundSearchScreen;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A row showing a sound id (or none); its button opens the SoundSearchScreen. */
public class SoundOption extends LegacyOption {
	private final Screen screen;
	private String sound;
	private final Consumer<String> setter;

	public SoundOption(String caption, Screen screen, String sound, Consumer<String> setter) {
		super(caption);
		this.screen = screen;
		this.sound = sound;
		this.setter = setter;
	}

	/**
	 * Stores the id for the label and hands it to the owner's setter. The label only changes once
	 * createButton runs again.
	 */
	public void setSound(String sound) {
		this.sound = sound;
		setter.accept(sound);
	}

	@Override
	public AbstractWidget createButton(Options gameOptions, int x, int y, int width) {
		// A null sound shows as "None". screen is the parent the search screen is given.
		return ButtonSettings.builder(x, y, width, 20, Component.literal(caption + ": " + (sound == null ? "None" : sound)),
			(button) -> Minecraft.getInstance().setScreenAndShow(new SoundSearchScreen(screen, this)));
	}
}
