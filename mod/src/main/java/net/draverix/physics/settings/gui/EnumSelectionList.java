/*
 * Lists every constant of current's enum in declaration order, with name() as the label and the
 * constant itself as the value. It selects current first.
 */
package net.draverix.physics.settings.gui;

import java.util.ArrayList;
import java.util.List;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The values of one enum, starting with the current one selected. */
public class EnumSelectionList extends EntrySelectionList {
	private final Enum<?> current;

	public EnumSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight, Enum<?> current) {
		super(minecraft, width, height, top, bottom, itemHeight);
		this.current = current;
	}

	@Override
	protected List<BaseEntry> allEntries() {
		List<BaseEntry> entries = new ArrayList<>();
		// getDeclaringClass also gives the enum type for constants that have their own bodies, and
		// current must not be null.
		for (Enum<?> value : current.getDeclaringClass().getEnumConstants()) {
			BaseEntry entry = new BaseEntry(Component.literal(value.name()), value);
			entries.add(entry);
			// current is picked only when nothing is selected, so a later refresh keeps the user's
			// choice, which is matched by its value.
			if (value == current && getSelected() == null) setSelected(entry);
		}
		return entries;
	}
}
