/*
 * A settings row that shows a particle id and lets the user choose another. The row's button opens
 * a ParticleSearchScreen, which receives the screen to return to and this option.
 */
package net.draverix.physics.settings.gui;

import java.util.function.Consumer;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.animation.ParticleSearchScreen;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A row showing a particle id (or none); its button opens the ParticleSearchScreen. */
public class ParticleOption extends LegacyOption {
	private final Screen screen;
	private String particle;
	private final Consumer<String> setter;

	public ParticleOption(String caption, Screen screen, String particle, Consumer<String> setter) {
		super(caption);
		this.screen = screen;
		this.particle = particle;
		this.setter = setter;
	}

	/**
	 * Updates the shown id and passes the new id to the owner's setter. The label is built in
	 * createButton, so the new id appears only when the button is created again.
	 */
	public void setParticle(String particle) {
		this.particle = particle;
		setter.accept(particle);
	}

	@Override
	public AbstractWidget createButton(Options gameOptions, int x, int y, int width) {
		// A null particle is labelled "None". Opening the search screen passes screen as its
		// parent.
		return ButtonSettings.builder(x, y, width, 20, Component.literal(caption + ": " + (particle == null ? "None" : particle)),
			(button) -> Minecraft.getInstance().setScreenAndShow(new ParticleSearchScreen(screen, this)));
	}
}
