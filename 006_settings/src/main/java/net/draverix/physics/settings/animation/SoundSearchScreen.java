package net.draverix.physics.settings.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.SoundOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.TextComponent;

public class SoundSearchScreen extends OptionsSubScreen {
    /**
     * Static, so every instance of this screen starts its box from the same text.
     */
    private static String searchText = "";
    private SoundSelectionList list;
    private SoundOption option;

    public SoundSearchScreen(Screen parent, SoundOption option) {
        super(parent, null, new TextComponent("Sound Search"));
        this.option = option;
    }

    @Override
    protected void m_7856_() {
        // Must be built before checkSearchText runs, because that method writes list.filter and
        // refreshes the list.
        list = new SoundSelectionList(this.f_96541_, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 25);
        m_142416_(list);


        // No shift here, because a fourth control follows. The four 80-wide controls span
        // width/2-175 to width/2+175 with 10-pixel gaps.
        int offset = 0;

        EditBox search = new EditBox(Minecraft.m_91087_().f_91062_, this.f_96543_ / 2 - 175 + offset, this.f_96544_ - 27, 80, 20, new TextComponent(""));
        search.m_94144_(searchText);
        // The box text is set before the change callback is registered, so the starting filter is
        // applied here explicitly.
        checkSearchText(searchText, search);
        search.m_94151_(changedText -> {
            checkSearchText(changedText, search);
        });
        m_142416_(search);


        m_142416_(new Button(this.f_96543_ / 2 - 85 + offset, this.f_96544_ - 27, 80, 20, CommonComponents.f_130656_, (button) -> {
            this.f_96541_.m_91152_(this.f_96281_);
        }));



        m_142416_(new Button(this.f_96543_ / 2 + 5+ offset, this.f_96544_ - 27, 80, 20, new TextComponent("Select"), (button) -> {
            // When m_93511_ returns null the click does nothing and the screen stays open.
            if (list.m_93511_() != null) {
                // Entries of this list must carry a String as user data, or this cast throws.
                option.setSound((String)((BaseEntry)list.m_93511_()).getUserData());
                this.f_96541_.m_91152_(this.f_96281_);
            }
        }));

        // Not shifted by offset; placed 10 pixels right of Select. It passes null and closes even
        // when no entry is selected.
        m_142416_(new Button(this.f_96543_ / 2 + 95, this.f_96544_ - 27, 80, 20, new TextComponent("No Sound"), (button) -> {
            option.setSound(null);
            this.f_96541_.m_91152_(this.f_96281_);
        }));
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
        // Drawn after super so the title sits on top, centred at y 15 in white.
        this.m_93215_(matrices, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
    }
}
