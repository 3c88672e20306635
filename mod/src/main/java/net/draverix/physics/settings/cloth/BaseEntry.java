package net.draverix.physics.settings.cloth;

import net.minecraft.network.chat.Component;

/** A row of a selection list: the text shown and the value it stands for. */
public class BaseEntry {
	private final Component label;
	private final Object userData;

	public BaseEntry(Component label, Object userData) {
		this.label = label;
		this.userData = userData;
	}

	public Component getLabel() {
		return label;
	}

	public Object getUserData() {
		return userData;
	}
}
