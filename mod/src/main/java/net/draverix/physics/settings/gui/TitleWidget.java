/*
 * A widget that only draws a screen's title, spanning the screen width.
 */
package net.draverix.physics.settings.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;

/** Draws a screen's title centred at the top; takes no input. */
public class TitleWidget extends AbstractWidget {
	public TitleWidget(Screen screen) {
		super(0, 10, screen.width, 20, screen.getTitle());
		// Being inactive keeps the widget from reacting to clicks.
		this.active = false;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics) {
		// The widget starts at x 0 and spans the screen, so width / 2 is the screen centre.
		guiGraphics.centeredText(Minecraft.getInstance().font, getMessage(), width / 2, 15, 0xFFFFFFFF);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narration) {
	}
}
