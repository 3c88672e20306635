/*
 * Presents a searchable list of sounds for a SoundOption, with a way either to pick one or to
 * clear the setting. The search box feeds checkSearchText, which remembers the query in a static
 * field shared across instances, shows the "Search..." hint only while the query is empty, and
 * pushes the query into the list's filter before refreshEntries. Select, Cancel and No Sound all
 * go back to the parent screen. Only Select depends on the list selection.
 */
package net.draverix.physics.settings.animation;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import net.draverix.physics.settings.gui.SoundOption;
import net.minecraft.client.Minecraft;
import net.draverix.physics.settings.ButtonSettings;
import net.minecraft.client.gui.components.EditBox;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class SoundSearchScreen extends LegacyOptionsSubScreen {
    private static String searchText = "";
    private SoundSelectionList list;
    private SoundOption option;

    public SoundSearchScreen(Screen parent, SoundOption option) {
        super(parent, null, Component.literal("Sound Search"));
        this.option = option;
    }

    @Override
    protected void init() {
        // Must be assigned before checkSearchText runs below, which writes to list without
        // checking it.
        list = new SoundSelectionList(this.minecraft, this.width, this.height, 32, this.height - 32, 25);
        addRenderableWidget(list);


        // Offset 0 gives four 80-wide controls centred on the screen: the box at width/2 - 175 to
        // -95, Cancel at -85 to -5, Select at +5 to +85 and No Sound at +95 to +175.
        int offset = 0;

        EditBox search = new EditBox(Minecraft.getInstance().font, this.width / 2 - 175 + offset, this.height - 27, 80, 20, Component.literal(""));
        search.setValue(searchText);
        // The responder is set after setValue, so this explicit call applies the saved query on
        // open.
        checkSearchText(searchText, search);
        search.setResponder(changedText -> {
            checkSearchText(changedText, search);
        });
        addRenderableWidget(search);


        addRenderableWidget(ButtonSettings.builder(this.width / 2 - 85 + offset, this.height - 27, 80, 20, CommonComponents.GUI_CANCEL, (button) -> {
            this.minecraft.setScreenAndShow(this.lastScreen);
        }));



        addRenderableWidget(ButtonSettings.builder(this.width / 2 + 5+ offset, this.height - 27, 80, 20, Component.literal("Select"), (button) -> {
            // When getSelected returns null the click does nothing and the screen stays open.
            if (list.getSelected() != null) {
                // The selected entry's user data must be a String, or the cast fails.
                option.setSound((String)list.getSelected().getUserData());
                this.minecraft.setScreenAndShow(this.lastScreen);
            }
        }));

        addRenderableWidget(ButtonSettings.builder(this.width / 2 + 95, this.height - 27, 80, 20, Component.literal("No Sound"), (button) -> {
            // Passing null clears the sound without consulting the list, so this works even when
            // nothing is selected.
            option.setSound(null);
            this.minecraft.setScreenAndShow(this.lastScreen);
        }));
    }

    private void checkSearchText(String searchText, EditBox search) {
        SoundSearchScreen.searchText = searchText;
        if (searchText.isEmpty()) {
            search.setSuggestion("Search...");
        } else {
            search.setSuggestion("");
        }
        list.filter = searchText;
        list.refreshEntries();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
        super.extractRenderState(guiGraphics);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFF);
    }
}
