/*
 * Lists configurable blocks behind a search box. Clicking a block opens its edit screen, Done
 * returns to the parent, and RESET, after confirmation, restores the block config. The search
 * query is held in a static field and pushed through checkSearchText into the list's filter and
 * refreshEntries. Because of this, returning from an edit screen, which runs init again, shows the
 * same filtered view. A popup gates the reset, and only a YES response changes the config.
 */
package net.draverix.physics.settings.blocks;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import net.draverix.config.ConfigBlocks;
import net.draverix.physics.settings.gui.PopupWidget;
import net.draverix.physics.settings.gui.TitleWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.draverix.physics.settings.ButtonSettings;
import net.minecraft.client.gui.components.EditBox;
import net.draverix.physics.settings.gui.legacy.LegacyOptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class BlockCustomizeScreen extends LegacyOptionsSubScreen {
    private static String searchText = "";
    private BlockSelectionList list;

    public BlockCustomizeScreen(Screen parent, Options options) {
        super(parent, options, Component.literal("Block Rules"));
    }

    @Override
    protected void init() {
        // This screen is passed as the edit screen's parent, so leaving the edit screen comes back
        // here with the list rebuilt.
        list = new BlockSelectionList(this.minecraft, null, this.width, this.height, 32, this.height - 32, 25, (block) -> {
            this.minecraft.setScreenAndShow(new BlockEditScreen(this, options, block));
        });
        addRenderableWidget(list);


        int offset = 0;

        // Controls are 100 wide with 10-pixel gaps: the box runs from width/2 - 160 to -60, Done
        // from -50 to +50 and RESET from +60 to +160.
        EditBox search = new EditBox(Minecraft.getInstance().font, this.width / 2 - 160 + offset, this.height - 27, 100, 20, Component.literal(""));
        search.setValue(searchText);
        // The list must already exist at this point. The explicit call is needed because the
        // responder is attached only after setValue.
        checkSearchText(searchText, search);
        search.setResponder(changedText -> {
            checkSearchText(changedText, search);
        });
        addRenderableWidget(search);


        addRenderableWidget(ButtonSettings.builder(this.width / 2 - 50 + offset, this.height - 27, 100, 20, CommonComponents.GUI_DONE, (button) -> {
            this.minecraft.setScreenAndShow(this.lastScreen);
        }));



        addRenderableWidget(ButtonSettings.builder(this.width / 2 + 60+ offset, this.height - 27, 100, 20, Component.literal("RESET"), (button) -> {
            // The popup adds and removes itself through this screen's widget list. Any response
            // other than YES leaves the config and the screen untouched.
            PopupWidget.create("Do you really want to reset your block settings?", this, widget -> this.addRenderableWidget(widget), widget -> this.removeWidget(widget), response -> {
                if (response == PopupWidget.PopupResponse.YES) {
                    ConfigBlocks.resetBlocks();
                    // The new settings screen is given this screen's parent, so the customize
                    // screen is dropped from the back path after a reset.
                    this.minecraft.setScreenAndShow(new BlockSettingsScreen(this.lastScreen, this.options));
                }
            });
        }));
        // The title comes from this widget, since extractRenderState here draws none itself.
        addRenderableWidget(new TitleWidget(this));
    }

    private void checkSearchText(String searchText, EditBox search) {
        BlockCustomizeScreen.searchText = searchText;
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
        // Only delegates; the title is drawn by the TitleWidget added in init.
        super.extractRenderState(guiGraphics);
    }
}
