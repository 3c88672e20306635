/*
 * Shows a searchable list of particles and writes the chosen one into the ParticleOption passed
 * in, then returns to the parent screen. Each keystroke in the search box runs checkSearchText,
 * which saves the text in a static field, toggles the "Search..." hint and re-filters the list
 * through its filter field and refreshEntries. Because the field is static, the last query carries
 * over to every later instance of this screen.
 */
package net.draverix.physics.settings.animation;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import net.draverix.physics.settings.gui.ParticleOption;
import net.minecraft.client.Minecraft;
import net.draverix.physics.settings.ButtonSettings;
import net.minecraft.client.gui.components.EditBox;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ParticleSearchScreen extends LegacyOptionsSubScreen {
    private static String searchText = "";
    private ParticleSelectionList list;
    private ParticleOption option;

    public ParticleSearchScreen(Screen parent, ParticleOption option) {
        super(parent, null, Component.literal("Particle Search"));
        this.option = option;
    }

    @Override
    protected void init() {
        // Created before the search box on purpose, since checkSearchText dereferences list
        // immediately when it is called during init.
        list = new ParticleSelectionList(this.minecraft, this.width, this.height, 32, this.height - 32, 25);
        addRenderableWidget(list);


        int offset = 45;

        // Offset 45 shifts the row right: the box sits at width/2 - 130 to width/2 - 50, Cancel at
        // width/2 - 40 to width/2 + 40, and Select at width/2 + 50 to width/2 + 130.
        EditBox search = new EditBox(Minecraft.getInstance().font, this.width / 2 - 175 + offset, this.height - 27, 80, 20, Component.literal(""));
        search.setValue(searchText);
        // setValue happens before any responder is set, so this direct call syncs the hint and the
        // list with the saved query.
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
                // Entries in this list must carry a String as user data for this cast to succeed.
                option.setParticle((String)list.getSelected().getUserData());
                this.minecraft.setScreenAndShow(this.lastScreen);
            }
        }));
    }

    private void checkSearchText(String searchText, EditBox search) {
        ParticleSearchScreen.searchText = searchText;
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
