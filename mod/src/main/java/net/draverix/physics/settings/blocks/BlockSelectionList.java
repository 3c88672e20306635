/*
 * Lists the block ids that are the keys of PhysicsMod.invRegisteredBlocks, in sorted order, and
 * passes the id of a clicked row to the callback it was given.
 */
package net.draverix.physics.settings.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.draverix.physics.PhysicsMod;
import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.EntrySelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The registered blocks by id; a click on a row passes the block id on. */
public class BlockSelectionList extends EntrySelectionList {
	/**
	 * Receives the id string of each row clicked.
	 */
	private final Consumer<String> onClick;

	public BlockSelectionList(Minecraft minecraft, Screen screen, int width, int height, int top, int bottom, int itemHeight, Consumer<String> onClick) {
		super(minecraft, width, height, top, bottom, itemHeight);
		this.onClick = onClick;
	}

	@Override
	protected List<BaseEntry> allEntries() {
		List<BaseEntry> entries = new ArrayList<>();
		// The sorted copy of the keys fixes the row order, and each row's value is its id string.
		for (String block : new TreeSet<>(PhysicsMod.invRegisteredBlocks.keySet()))
			entries.add(new BaseEntry(Component.literal(block), block));
		return entries;
	}

	@Override
	protected void onSelected(BaseEntry entry) {
		// The cast holds because allEntries stores only strings as row values.
		onClick.accept((String) entry.getUserData());
	}
}
