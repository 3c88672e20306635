/*
 * Lets the player edit the physics setting of one block, named by a string key, on a working copy.
 * The constructor looks the key up in PhysicsMod.invRegisteredBlocks, fetches that block's setting
 * from ConfigBlocks and copies it. init builds the option rows from the copy. Cancel returns and
 * drops the copy, while Done stores it in ConfigBlocks.customizedBlocks under the same key and
 * saves the config.
 */
package net.draverix.physics.settings.blocks;

import net.draverix.config.ConfigBlocks;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsList;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.draverix.physics.vines.AdjustableUtil;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class BlockEditScreen extends LegacyOptionsSubScreen {

	private LegacyOptionsList list;
	private String block;
	private BlockSetting setting;

	public BlockEditScreen(Screen lastScreen, Options gameOptions, String block) {
		super(lastScreen, gameOptions,
				Component.translatable("physicsmod.menu.blocks.edit.title", block));
		this.block=block;
		// Because of the copy, the option rows write into a private instance, so nothing reaches
		// the config until Done. The copy is made once here rather than in init, so edits survive
		// init running again.
		this.setting=ConfigBlocks.getBlockSetting(PhysicsMod.invRegisteredBlocks.get(block)).copy();
	}

	protected void init() {
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 100 - 5, this.height - 27, 100, 20, CommonComponents.GUI_CANCEL,
			(button) -> {
				this.minecraft.setScreenAndShow(lastScreen);
			}));
		
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 + 5, this.height - 27, 100, 20,
			CommonComponents.GUI_DONE, (button) -> {
				this.minecraft.setScreenAndShow(lastScreen);
				ConfigBlocks.customizedBlocks.put(this.block, setting);
				ConfigBlocks.save();
			}));
		this.list=new LegacyOptionsList(this.minecraft, this.width, this.height, 32, this.height - 32, 25);
		// The list is added only as a child for input, not as a renderable widget, which is why
		// extractRenderState draws it itself before the title and buttons.
		this.children.add(list);
		final var options=AdjustableUtil.generateOptions(this, setting);
		this.list.addSmall(options.toArray(new LegacyOption[options.size()]));
	}

	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		this.list.extractRenderState(guiGraphics);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
		super.extractRenderState(guiGraphics);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics) {
		
	}

}
