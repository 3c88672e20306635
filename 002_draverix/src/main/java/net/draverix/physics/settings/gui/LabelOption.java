/*
 * Shows read-only text as an entry in a settings list. createButton builds an inner LabelComponent
 * that carries the stored Component and keeps the newest one in the public label field. When
 * drawn, that widget wraps the text to its width and centers it. Text is white while the widget is
 * active and otherwise uses the outer inactiveColor, which the widget reads on every frame, so
 * setInactiveColor still takes effect after the widget exists.
 */
package net.draverix.physics.settings.gui;

import java.util.List;

import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class LabelOption extends LegacyOption {

    private final Component value;
    private int inactiveColor = 0xA0A0A0;
    public LabelComponent label;

    public LabelOption(String value) {
        this(Component.literal(value));
    }

    public LabelOption(Component value) {
        // The parent gets only the plain string, while the styled Component is kept for display.
        super(value.getString());
        this.value = value;
    }

    @Override
    public AbstractWidget createButton(Options options, int x, int y, int width) {
        // Each call replaces label, so it always refers to the most recently built widget.
        return label = new LabelComponent(x, y, width, 20, value);
    }

    public class LabelComponent extends AbstractWidget {

        public LabelComponent(int x, int y, int width, int height, Component component) {
            super(x, y, width, height, component);
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narration) {
            // No narration
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            Minecraft minecraft = Minecraft.getInstance();
            Font font = minecraft.font;
            int color = this.active ? 0xFFFFFF : inactiveColor;

            // The wrap width leaves 4 px on each side; Math.max keeps it at 1 or more when width
            // is 8 or less.
            List<FormattedCharSequence> lines = font.split(getMessage(), Math.max(1, this.width - 8));
            int lineHeight = 9;
            int textHeight = lines.size() * lineHeight;
            // Example: height 20 with one 9 px line gives (20-9)/2 = 5 px offset, and two lines
            // give 1 px. Three lines (27 px) would go negative, are clamped to 0, and then spill
            // below the widget.
            int y = this.getY() + Math.max(0, (this.height - textHeight) / 2);
            // Neither colour has alpha bits, so OR-ing puts alpha*255 into the top byte: alpha 1.0
            // on white gives 0xFFFFFFFF.
            int textColor = color | Mth.ceil(this.alpha * 255.0F) << 24;

            // Wrapped lines are drawn centered, stacked vertically in the middle of the widget
            for (FormattedCharSequence line : lines) {
                guiGraphics.drawCenteredString(font, line, this.getX() + this.width / 2, y, textColor);
                y += lineHeight;
            }
        }
    }

    public void setInactiveColor(int color) {
        this.inactiveColor = color;
    }

}
