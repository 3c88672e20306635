/*
 * Provides an option row that is only centered, word-wrapped text with no interaction.
 * createButton builds the inner widget and keeps it in label. The widget reads the outer option's
 * inactiveColor each time it draws, so setInactiveColor takes effect on the next frame.
 */
package net.draverix.physics.settings.gui;

import java.util.List;

import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public class LabelOption extends LegacyOption {
	
	private final Component value;
	private int inactiveColor=0xA0A0A0;
	public LabelComponent label;
	
	public LabelOption(String value) {
		this(Component.literal(value));
	}
	
	public LabelOption(Component value) {
		super(value.getString());
		this.value=value;
	}
	
	@Override
	public AbstractWidget createButton(Options gameOptions, int x, int y, int width) {
		return label=new LabelComponent(x, y, width, 20, value);
	}
	
	public class LabelComponent extends AbstractWidget {

		public LabelComponent(int x, int y, int width, int height, Component component) {
			super(x, y, width, height, component);
		}
		
		@Override
		public void updateWidgetNarration(NarrationElementOutput narration) {
			
		}

		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics) {
			Minecraft minecraft=Minecraft.getInstance();
			Font font=minecraft.font;
			int color=(this.active?0xFFFFFF:inactiveColor);
			// Text wraps to the widget width minus 8, never below 1, and each line is 9 pixels
			// tall.
			List<FormattedCharSequence> lines = font.split(getMessage(), Math.max(1, this.width - 8));
			int lineHeight=9;
			int textHeight=lines.size()*lineHeight;
			// This centers the text block vertically. In a 20-high widget, one line starts 5 below
			// the top and two lines start 1 below. Three lines (27) would give a negative gap,
			// which is clamped to 0, so the text starts at the top and runs past the bottom.
			int y=getY()+Math.max(0, (this.height - textHeight)/2);
			// Puts the widget's alpha into the top byte; for example, alpha 1.0 gives 255.
			color |= Mth.ceil(this.alpha * 255.0F) << 24;
			for(FormattedCharSequence line : lines) {
				guiGraphics.centeredText(font, line, this.getX() + this.width / 2, y, color);
				y += lineHeight;
			}
		}
	}
	
	public void setInactiveColor(int color) {
		inactiveColor=color;
	}

}
