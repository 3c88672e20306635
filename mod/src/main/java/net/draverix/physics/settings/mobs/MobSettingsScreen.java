/*
 * A mob settings menu with a button into the mob rules screen and a Done button. Both the rules
 * screen and Done lead back through the parent chain.
 */
package net.draverix.physics.settings.mobs;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The mob settings: leads to the mob rules. */
public class MobSettingsScreen extends LegacyOptionsSubScreen {

	public MobSettingsScreen(Screen lastScreen, Options options) {
		super(lastScreen, options, Component.translatable("physicsmod.menu.mobs.title"));
	}

	@Override
	protected void init() {
		// Passing this as the parent makes closing the rules screen return here.
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 100, this.height / 4, 200, 20,
			Component.translatable("physicsmod.menu.mobs.rules"),
			(button) -> this.minecraft.setScreenAndShow(new MobCustomizeScreen(this, this.options))));
		// Done goes through onClose, which shows the screen this one was opened from.
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 100, this.height - 27, 200, 20, CommonComponents.GUI_DONE,
			(button) -> onClose()));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		// The title is drawn after the widgets so that it ends up on top.
		super.extractRenderState(guiGraphics);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
	}
}
