/*
 * Shows a searchable list of mobs under the title "Mob Rules", and choosing an entry opens a
 * MobEditScreen for that mob with this screen as its parent. Each edit in the search box copies
 * the text into the list's filter and refreshes its entries. The reset button asks for
 * confirmation through a PopupWidget, and a YES answer resets the mob config and opens a new
 * MobSettingsScreen.
 */
package net.draverix.physics.settings.mobs;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draverix.config.ConfigMobs;
import net.draverix.physics.settings.gui.PopupWidget;
import net.draverix.physics.settings.gui.TitleWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.TextComponent;

public class MobCustomizeScreen extends OptionsSubScreen {
	
	private MobSelectionList list;
	
	public MobCustomizeScreen(Screen parent, Options options) {
		super(parent, options, new TextComponent("Mob Rules"));
	}
	
	@Override
	protected void m_7856_() {
		// The list runs from 32 pixels below the top to 32 above the bottom. That leaves a bottom
		// strip where the search box and buttons sit, at the height minus 27.
		this.list = new MobSelectionList(this.f_96541_, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 25, (mob) -> {
			this.f_96541_.m_91152_(new MobEditScreen(this, this.f_96282_, mob));
		});
		this.m_142416_(this.list);
		EditBox search = new EditBox(Minecraft.m_91087_().f_91062_, this.f_96543_ / 2 - 160, f_96544_ - 27, 100, 20, new TextComponent(""));
		search.m_94167_("Search...");
		search.m_94151_(changedText -> {
			// The "Search..." hint is set only while the box is empty and is cleared once text is
			// typed.
			if(changedText.isEmpty()) {
				search.m_94167_("Search...");
			} else {
				search.m_94167_("");
			}
			this.list.filter = changedText;
			this.list.refreshEntries();
		});
		m_142416_(search);
		this.m_142416_(new Button(this.f_96543_ / 2 - 50, this.f_96544_ - 27, 100, 20, CommonComponents.f_130655_, (button) -> {
			this.f_96541_.m_91152_(this.f_96281_);
		}));
		this.m_142416_(new Button(this.f_96543_ / 2 + 60, this.f_96544_ - 27, 100, 20, new TextComponent("RESET"), (button) -> {
			PopupWidget.create("Do you really want to reset your mob settings?", this, widget -> m_142416_(widget), widget -> m_169411_(widget), response -> {
				if(response==PopupWidget.PopupResponse.YES) {
					ConfigMobs.resetMobs();
					// After a reset, a new MobSettingsScreen is opened with this screen's parent,
					// rather than returning to this screen.
					this.f_96541_.m_91152_(new MobSettingsScreen(this.f_96281_, this.f_96282_));
				}
			});
		}));
		this.m_142416_(new TitleWidget(this));
	}
	
	@Override
	public void m_6305_(PoseStack matrices, int mouseX, int mouseY, float delta) {
		this.m_7333_(matrices);
		super.m_6305_(matrices, mouseX, mouseY, delta);
	}
}
