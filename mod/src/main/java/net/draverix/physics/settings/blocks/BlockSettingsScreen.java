/*
 * Shows the block settings sub-screen, with one button that opens the block rules and a Done
 * button. The rules screen is given this screen as its parent.
 */
package net.draverix.physics.settings.blocks;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The block settings: leads to the block rules. */
public class BlockSettingsScreen extends LegacyOptionsSubScreen {

	public BlockSettingsScreen(Screen lastScreen, Options options) {
		super(lastScreen, options, Component.translatable("physicsmod.menu.blocks.title"));
	}

	@Override
	protected void init() {
		// The rules button sits a quarter of the way down the screen, in a centred 200-wide
		// column.
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 100, this.height / 4, 200, 20,
			Component.translatable("physicsmod.menu.blocks.rules"),
			(button) -> this.minecraft.setScreenAndShow(new BlockCustomizeScreen(this, this.options))));
		// Done sits 27 pixels above the bottom edge and calls onClose.
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 100, this.height - 27, 200, 20, CommonComponents.GUI_DONE,
			(button) -> onClose()));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		// The title is drawn after the screen's own content, centred 15 pixels from the top.
		super.extractRenderState(guiGraphics);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
	}
}
