package net.draverix.physics.settings.blocks;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draverix.config.ConfigBlocks;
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

public class BlockCustomizeScreen extends OptionsSubScreen {
    /**
     * Static, so every instance of this screen starts its box from the same text.
     */
    private static String searchText = "";
    private BlockSelectionList list;

    public BlockCustomizeScreen(Screen parent, Options options) {
        super(parent, options, new TextComponent("Block Rules"));
    }

    @Override
    protected void m_7856_() {
        // Must be built before checkSearchText runs. A row click opens the edit screen with this
        // screen as its parent.
        list = new BlockSelectionList(this.f_96541_, null, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 25, (block) -> {
            this.f_96541_.m_91152_(new BlockEditScreen(this, f_96282_, block));
        });
        m_142416_(list);


        // The three 100-wide controls span width/2-160 to width/2+160 with 10-pixel gaps. At width
        // 400: box 40-140, back button 150-250, RESET 260-360.
        int offset = 0;

        EditBox search = new EditBox(Minecraft.m_91087_().f_91062_, this.f_96543_ / 2 - 160 + offset, this.f_96544_ - 27, 100, 20, new TextComponent(""));
        search.m_94144_(searchText);
        // The box text is set before the change callback is registered, so the starting filter is
        // applied here explicitly.
        checkSearchText(searchText, search);
        search.m_94151_(changedText -> {
            checkSearchText(changedText, search);
        });
        m_142416_(search);


        m_142416_(new Button(this.f_96543_ / 2 - 50 + offset, this.f_96544_ - 27, 100, 20, CommonComponents.f_130655_, (button) -> {
            this.f_96541_.m_91152_(this.f_96281_);
        }));



        m_142416_(new Button(this.f_96543_ / 2 + 60+ offset, this.f_96544_ - 27, 100, 20, new TextComponent("RESET"), (button) -> {
            // The popup gets add and remove callbacks so it can attach itself to this screen's
            // children and detach again.
            PopupWidget.create("Do you really want to reset your block settings?", this, widget -> this.m_142416_(widget), widget -> this.m_169411_(widget), response -> {
                // Any answer other than YES leaves the settings and this screen unchanged.
                if (response == PopupWidget.PopupResponse.YES) {
                    ConfigBlocks.resetBlocks();
                    // Opens a new settings screen with the same parent and options rather than
                    // returning here.
                    this.f_96541_.m_91152_(new BlockSettingsScreen(this.f_96281_, this.f_96282_));
                }
            });
        }));
        // The title comes from this widget, since m_6305_ here draws none itself.
        m_142416_(new TitleWidget(this));
    }

    private void checkSearchText(String searchText, EditBox search) {
        if (searchText.isEmpty()) {
            search.m_94167_("Search...");
        } else {
            search.m_94167_("");
        }
        list.filter = searchText;
        list.refreshEntries();
    }

    @Override
    public void m_6305_(PoseStack matrices, int mouseX, int mouseY, float delta) {
        m_7333_(matrices);
        super.m_6305_(matrices, mouseX, mouseY, delta);
    }
}
