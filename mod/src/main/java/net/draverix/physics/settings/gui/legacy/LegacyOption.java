package net.draverix.physics.settings.gui.legacy;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;

/** One row item of a LegacyOptionsList: its caption and the widget it makes. */
public abstract class LegacyOption {
	protected final String caption;

	public LegacyOption(String caption) {
		this.caption = caption;
	}

	public abstract AbstractWidget createButton(Options gameOptions, int x, int y, int width);
}
