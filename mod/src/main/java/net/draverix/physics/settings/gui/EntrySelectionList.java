package net.draverix.physics.settings.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A list of rows between top and bottom, showing the entries whose text contains the filter
 * (ignoring case). Only the rows that fit are shown; the mouse wheel scrolls them a row at a time.
 * A click on a row selects it.
 */
public abstract class EntrySelectionList extends AbstractWidget {
	public String filter = "";
	protected final Minecraft minecraft;
	private final int itemHeight;
	private final List<BaseEntry> entries = new ArrayList<>();
	private BaseEntry selected;
	/** The first row shown. */
	private int scroll;

	protected EntrySelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
		super(0, top, width, bottom - top, Component.literal(""));
		this.minecraft = minecraft;
		this.itemHeight = itemHeight;
	}

	/** Every entry, in the order shown. */
	protected abstract List<BaseEntry> allEntries();

	/** Called when a row is clicked. */
	protected void onSelected(BaseEntry entry) {
	}

	public void refreshEntries() {
		entries.clear();
		scroll = 0;
		String query = filter.toLowerCase(Locale.ROOT);
		for (BaseEntry entry : allEntries())
			if (entry.getLabel().getString().toLowerCase(Locale.ROOT).contains(query)) entries.add(entry);
		// The entries are made anew, so the selection is kept by the value it stands for.
		BaseEntry kept = null;
		for (BaseEntry entry : entries)
			if (selected != null && java.util.Objects.equals(entry.getUserData(), selected.getUserData())) kept = entry;
		selected = kept;
	}

	public List<BaseEntry> children() {
		return entries;
	}

	public BaseEntry getSelected() {
		return selected;
	}

	public void setSelected(BaseEntry entry) {
		selected = entry;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!isMouseOver(mouseX, mouseY) || button != 0 || PopupWidget.isShown()) return false;
		int row = (int) ((mouseY - getY()) / itemHeight);
		if (row < 0 || row >= height / itemHeight || scroll + row >= entries.size()) return false;
		selected = entries.get(scroll + row);
		onSelected(selected);
		return true;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		scroll = Math.clamp(scroll - (long) Math.signum(scrollY), 0, Math.max(0, entries.size() - height / itemHeight));
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics) {
		int y = getY();
		for (BaseEntry entry : entries.subList(scroll, Math.min(entries.size(), scroll + height / itemHeight))) {
			guiGraphics.centeredText(minecraft.font, entry.getLabel(), width / 2, y + (itemHeight - 8) / 2, entry == selected ? 0xFFFFFF00 : -1);
			y += itemHeight;
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narration) {
	}
}
