/*
 * Shows a searchable list for choosing one value of an EnumOption and writes the choice back only
 * on Select. init builds the list, seeded with the option's current value, and then a search box
 * whose text goes through checkSearchText into the list's filter. Cancel and Select buttons
 * follow, and Cancel returns without touching the option.
 */
package net.draverix.physics.settings.gui;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class EnumSearchScreen extends LegacyOptionsSubScreen {

	/**
	 * This field is static, so the last query is shared by every instance and restored when the
	 * screen is opened again.
	 */
	private static String searchText="";
	private EnumOption option;
	private EnumSelectionList list;
	
	public EnumSearchScreen(Screen lastScreen, EnumOption option, String translatableTitle) {
		super(lastScreen, null, Component.translatable(translatableTitle));
		this.option=option;
	}

	protected void init() {
		// The list must exist before the search box, since checkSearchText writes to list.
		this.list=new EnumSelectionList(minecraft, this.width, this.height, 32, this.height - 32, 25, option.selectedEnum);
		addRenderableWidget(list);
		// This offset shifts the 80-wide controls right: search sits at width/2-130, Cancel at
		// width/2-40 and Select at width/2+50, so the row spans width/2-130 to width/2+130.
		int offset=45;
		EditBox search=new EditBox(Minecraft.getInstance().font, this.width / 2 - 175 + offset, this.height - 27, 80, 20, Component.literal(""));
		search.setValue(searchText);
		// setValue runs before any responder is attached, so this explicit call is what applies
		// the remembered filter.
		checkSearchText(searchText, search);
		search.setResponder((s) -> {
			checkSearchText(s, search);
		});
		addRenderableWidget(search);
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 - 85 + offset, this.height - 27, 80, 20, CommonComponents.GUI_CANCEL,
			(button) -> {
				this.minecraft.setScreenAndShow(lastScreen);
			}));
		this.addRenderableWidget(ButtonSettings.builder(this.width / 2 + 5 + offset, this.height - 27, 80, 20,
			Component.translatable("physicsmod.gui.select"), (button) -> {
				// With no row selected the click does nothing and the screen stays open.
				if (list.getSelected()!=null) {
					option.setEnum(list.getSelected().getUserData());
					this.minecraft.setScreenAndShow(lastScreen);
				}
			}));
	}
	
	private void checkSearchText(String text, EditBox search) {
		searchText=text;
		if (searchText.isEmpty()) {
			search.setSuggestion(Language.getInstance().getOrDefault("physicsmod.gui.search"));
		} else {
			search.setSuggestion("");
		}
		list.filter=text;
		list.refreshEntries();
	}

	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		super.extractRenderState(guiGraphics);
		guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics) {
		
	}
	
}
