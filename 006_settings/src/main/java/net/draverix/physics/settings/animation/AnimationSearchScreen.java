package net.draverix.physics.settings.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.AnimationOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.TextComponent;

public class AnimationSearchScreen extends OptionsSubScreen {
    /**
     * Static, so every instance of this screen starts its box from the same text.
     */
    private static String searchText = "";
    private AnimationSelectionList list;
    private AnimationOption option;

    public AnimationSearchScreen(Screen parent, AnimationOption option) {
        super(parent, null, new TextComponent("Animation Search"));
        this.option = option;
    }

    @Override
    protected void m_7856_() {
        // Must be built before checkSearchText runs, because that method writes list.filter and
        // refreshes the list.
        list = new AnimationSelectionList(this.f_96541_, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 25, option.addParent);
        m_142416_(list);


        // Shifts the three 80-wide controls so the row spans width/2-130 to width/2+130 with
        // 10-pixel gaps. At width 400: box 70-150, back button 160-240, Select 250-330.
        int offset = 45;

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
                // Entries of this list must carry a Long as user data, or this cast throws.
                option.setAnimation((Long)((BaseEntry)list.m_93511_()).getUserData());
                this.f_96541_.m_91152_(this.f_96281_);
            }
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
