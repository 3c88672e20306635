/*
 * Edits one mob's setting, found from its id string through EntityType.byString, on a copy so that
 * changes stay local until confirmed. AdjustableUtil.generateOptions builds the option rows from
 * that copy. Done stores the copy in ConfigMobs.customizedMobs under the mob id and saves, while
 * Cancel only returns to the previous screen and drops the copy.
 */
package net.draverix.physics.settings.mobs;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import java.util.List;

import net.draverix.config.ConfigMobs;
import net.draverix.physics.vines.AdjustableUtil;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Options;
import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsList;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

public class MobEditScreen extends LegacyOptionsSubScreen {
	
	private LegacyOptionsList list;
	private String mob;
	private MobSetting setting;
	
	public MobEditScreen(Screen parent, Options options, String mob) {
		super(parent, options, Component.literal("Edit Mob " + mob));
		this.mob = mob;
		// Optional.get throws if the id names no entity type, so the caller must pass a known id.
		this.setting = ConfigMobs.getMobSetting(EntityType.byString(mob).get()).copy();
	}
	
	@Override
	protected void init() {
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 105, this.height - 27, 100, 20, CommonComponents.GUI_CANCEL, (button) -> {
			this.minecraft.setScreenAndShow(this.lastScreen);
		}));
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 + 5, this.height - 27, 100, 20, CommonComponents.GUI_DONE, (button) -> {
			this.minecraft.setScreenAndShow(this.lastScreen);
			ConfigMobs.customizedMobs.put(mob, setting);
			ConfigMobs.save();
		}));
		this.list = new LegacyOptionsList(this.minecraft, this.width, this.height, 32, this.height - 32, 25);
		this.children.add(list);
		List<LegacyOption> options = AdjustableUtil.generateOptions(this, setting);
		this.list.addSmall(options.toArray(new LegacyOption[options.size()]));
	}
	
	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		// The list is drawn first and the title last, so the title text ends up on top of the
		// list.
		this.list.extractRenderState(guiGraphics);
		super.extractRenderState(guiGraphics);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFF);
	}

}
