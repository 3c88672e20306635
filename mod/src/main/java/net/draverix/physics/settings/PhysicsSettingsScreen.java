/*
 * Shows the mod's top settings menu as a centred column of 200-wide buttons. Each button opens a
 * sub-screen and passes this screen in as its parent, so coming back leads here. Done and closing
 * both show the screen this one was opened from.
 */
package net.draverix.physics.settings;

import net.draverix.physics.settings.blocks.BlockSettingsScreen;
import net.draverix.physics.settings.mobs.MobSettingsScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The mod's settings: leads to the quick setup and the block and mob settings. */
public class PhysicsSettingsScreen extends Screen {
	private final Screen parent;

	public PhysicsSettingsScreen(Screen parent) {
		super(Component.translatable("physicsmod.menu.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// This centres the 200-wide column: at width 400, x is 100.
		int x = this.width / 2 - 100;
		// Buttons are 24 apart, which leaves a 4-pixel gap between 20-high buttons.
		int y = this.height / 4 - 24;
		this.addRenderableWidget(ButtonSettings.builder(x, y, 200, 20, Component.translatable("physicsmod.menu.settings.quick_setup"),
			(button) -> this.minecraft.setScreenAndShow(new QuickSetupScreen(this))));
		this.addRenderableWidget(ButtonSettings.builder(x, y + 24, 200, 20, Component.translatable("physicsmod.menu.settings.blocks"),
			(button) -> this.minecraft.setScreenAndShow(new BlockSettingsScreen(this, this.minecraft.options))));
		this.addRenderableWidget(ButtonSettings.builder(x, y + 48, 200, 20, Component.translatable("physicsmod.menu.settings.mobs"),
			(button) -> this.minecraft.setScreenAndShow(new MobSettingsScreen(this, this.minecraft.options))));
		// Done sits 27 pixels above the bottom edge, apart from the column.
		this.addRenderableWidget(ButtonSettings.builder(x, this.height - 27, 200, 20, CommonComponents.GUI_DONE,
			(button) -> onClose()));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, delta);
		// The title is drawn after the rest of the screen, centred 15 pixels from the top.
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
	}

	@Override
	public void onClose() {
		// This shows the parent instead of leaving the menu.
		this.minecraft.setScreenAndShow(parent);
	}
}
