/*
 * Lists every registered particle type id in sorted order. Each row uses the id string both as its
 * label and as its value.
 */
package net.draverix.physics.settings.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.draverix.physics.settings.cloth.BaseEntry;
import net.draverix.physics.settings.gui.EntrySelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The registered particles by id. */
public class ParticleSelectionList extends EntrySelectionList {

	public ParticleSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
		super(minecraft, width, height, top, bottom, itemHeight);
	}

	@Override
	protected List<BaseEntry> allEntries() {
		List<BaseEntry> entries = new ArrayList<>();
		// The TreeSet copies the registry keys and sorts them by Identifier's natural order, so
		// the rows come out in the same order on each refresh.
		for (Identifier id : new TreeSet<>(BuiltInRegistries.PARTICLE_TYPE.keySet()))
			entries.add(new BaseEntry(Component.literal(id.toString()), id.toString()));
		return entries;
	}
}
