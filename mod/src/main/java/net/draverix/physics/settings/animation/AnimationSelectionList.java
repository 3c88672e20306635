/*
 * Gives the animation picker its choices. An optional "Parent" row comes first with null as its
 * value, followed by "Default" with the default animation id.
 */
package net.draverix.physics.settings.animation;

import java.util.ArrayList;
import java.util.List;

import net.draverix.config.ConfigAnimations;
import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.EntrySelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The animations by id, after "Parent" (null) when the option asks for it. */
public class AnimationSelectionList extends EntrySelectionList {
	private final boolean addParent;

	public AnimationSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight, boolean addParent) {
		super(minecraft, width, height, top, bottom, itemHeight);
		this.addParent = addParent;
	}

	@Override
	protected List<BaseEntry> allEntries() {
		List<BaseEntry> entries = new ArrayList<>();
		// The null value lets a chosen "Parent" be kept across refreshes, because
		// EntrySelectionList matches selections by equal values and null equals null.
		if (addParent) entries.add(new BaseEntry(Component.literal("Parent"), null));
		// Only the default animation is listed here.
		entries.add(new BaseEntry(Component.literal("Default"), ConfigAnimations.DEFAULT_ANIMATION));
		return entries;
	}
}
