/*
 * Shows an option row whose button reads the caption and the animation id, or "Parent" when the id
 * is null. Pressing the button opens AnimationSearchScreen with this option, so the search screen
 * can hand a choice back through setAnimation. setAnimation keeps the value for the label and
 * passes it to the setter.
 */
package net.draverix.physics.settings.gui;

import java.util.function.Consumer;

import net.draverix.physics.settings.ButtonSettings;
import net.draverix.physics.settings.animation.AnimationSearchScreen;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A row showing an animation id; its button opens the AnimationSearchScreen. */
public class AnimationOption extends LegacyOption {
	/** Whether the picker also offers "Parent" (no animation of its own, null). */
	public boolean addParent;
	private final Screen screen;
	/**
	 * A null value means "Parent" and is also passed on as null.
	 */
	private Long animation;
	private final Consumer<Long> setter;

	public AnimationOption(String caption, Screen screen, Long animation, boolean addParent, Consumer<Long> setter) {
		super(caption);
		this.screen = screen;
		this.animation = animation;
		this.addParent = addParent;
		this.setter = setter;
	}

	public void setAnimation(Long animation) {
		this.animation = animation;
		// The label is built only in createButton, so a new value shows once the button is created
		// again.
		setter.accept(animation);
	}

	@Override
	public AbstractWidget createButton(Options gameOptions, int x, int y, int width) {
		// The search screen is given the owning screen so that it can return there.
		return ButtonSettings.builder(x, y, width, 20, Component.literal(caption + ": " + (animation == null ? "Parent" : animation)),
			(button) -> Minecraft.getInstance().setScreenAndShow(new AnimationSearchScreen(screen, this)));
	}
}
