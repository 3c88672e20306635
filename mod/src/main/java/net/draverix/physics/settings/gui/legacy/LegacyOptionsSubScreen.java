/*
 * A base screen that returns to lastScreen on close and fills its background with a translucent
 * dark colour. The framework's render calls are routed to no-argument overloads that subclasses
 * override. Those overloads can still reach the full super call because the mouse position and
 * delta are kept in fields.
 */
package net.draverix.physics.settings.gui.legacy;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen opened over another, which it returns to when closed. */
public class LegacyOptionsSubScreen extends Screen {
	protected final Screen lastScreen;
	protected final Options options;
	private int mouseX, mouseY;
	private float delta;

	public LegacyOptionsSubScreen(Screen lastScreen, Options options, Component title) {
		super(title);
		this.lastScreen = lastScreen;
		this.options = options;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		// The values are stored before calling the overload, so its super call draws with this
		// frame's mouse position and not the last one.
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		this.delta = delta;
		extractRenderState(guiGraphics);
	}

	/** Draws the widgets. */
	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		extractBackground(guiGraphics);
	}

	/** Draws the background. */
	public void extractBackground(GuiGraphicsExtractor guiGraphics) {
		guiGraphics.fill(0, 0, width, height, 0xC0101010);
	}

	@Override
	public void onClose() {
		// Shows the screen this one was opened from instead of leaving the menu.
		this.minecraft.setScreenAndShow(lastScreen);
	}
}
