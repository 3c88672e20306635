/*
 * A selection list of every registered entity type id. Each row's user data holds the id string,
 * and a selection hands it to the onClick callback.
 */
package net.draverix.physics.settings.mobs;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.EntrySelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The registered entity types by id; a click on a row passes the id on. */
public class MobSelectionList extends EntrySelectionList {
	private final Consumer<String> onClick;

	public MobSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight, Consumer<String> onClick) {
		super(minecraft, width, height, top, bottom, itemHeight);
		this.onClick = onClick;
	}

	@Override
	protected List<BaseEntry> allEntries() {
		List<BaseEntry> entries = new ArrayList<>();
		for (Identifier id : new TreeSet<>(BuiltInRegistries.ENTITY_TYPE.keySet()))
			entries.add(new BaseEntry(Component.literal(id.toString()), id.toString()));
		return entries;
	}

	@Override
	protected void onSelected(BaseEntry entry) {
		// The user data was set to the id string in allEntries, so the cast holds for these rows.
		onClick.accept((String) entry.getUserData());
	}
}
