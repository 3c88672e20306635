/*
 * Lays option widgets out in two columns and forwards clicks to them. addSmall asks each
 * LegacyOption for its widget at a computed slot. The list keeps the widgets in adding order,
 * which is also the order in which clicks are tried.
 */
package net.draverix.physics.settings.gui.legacy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** Option widgets two to a row, 150 wide, from the top down; clicks go to the widgets. */
public class LegacyOptionsList implements GuiEventListener {
	private final Minecraft minecraft;
	private final int width;
	private final int top;
	private final int itemHeight;
	private final List<AbstractWidget> widgets = new ArrayList<>();

	public LegacyOptionsList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
		this.minecraft = minecraft;
		this.width = width;
		this.top = top;
		this.itemHeight = itemHeight;
	}

	/**
	 * Slots continue from widgets already added, so several calls fill the grid without overlap.
	 */
	public void addSmall(LegacyOption[] options) {
		for (LegacyOption option : options) {
			int index = widgets.size();
			// Even indexes go to the left column and odd ones to the right, with a 10 pixel gap.
			// With width 400, index 0 lands at (45, top), index 1 at (205, top) and index 2 at
			// (45, top + itemHeight).
			int x = width / 2 - 155 + (index % 2) * 160;
			int y = top + (index / 2) * itemHeight;
			widgets.add(option.createButton(minecraft.options, x, y, 150));
		}
	}

	public List<AbstractWidget> children() {
		return widgets;
	}

	public void extractRenderState(GuiGraphicsExtractor guiGraphics) {
		for (AbstractWidget widget : widgets)
			widget.extractRenderState(guiGraphics, 0, 0, 0);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The first widget that handles the click stops the search.
		for (AbstractWidget widget : widgets)
			if (widget.mouseClicked(mouseX, mouseY, button)) return true;
		return false;
	}
}
