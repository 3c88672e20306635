/*
 * Builds the rows of option widgets for a block setting or a mob setting. Each row receives the
 * setting's current value and a callback that writes the chosen value straight back into the same
 * setting object, so an edit changes it at once. The rows appear in the order they are added.
 */
package net.draverix.physics.vines;

import java.util.ArrayList;
import java.util.List;

import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.draverix.physics.settings.gui.AnimationOption;
import net.draverix.physics.settings.gui.EnumOption;
import net.draverix.physics.settings.gui.ParticleOption;
import net.draverix.physics.settings.gui.SoundOption;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.draverix.physics.settings.mobs.MobPhysicsType;
import net.draverix.physics.settings.mobs.MobSetting;
import net.minecraft.client.gui.screens.Screen;

/** The option rows that edit a block or mob setting in place. */
public class AdjustableUtil {
	/**
	 * A block gets four rows: physics type, animation, particle and sound. The enum callback casts
	 * to BlockPhysicsType, so the Physics row must only hand back values of that type.
	 */
	public static List<LegacyOption> generateOptions(Screen screen, BlockSetting setting) {
		List<LegacyOption> options = new ArrayList<>();
		options.add(new EnumOption("Physics", screen, "physicsmod.menu.physics_type", setting.type,
				value -> setting.type = (BlockPhysicsType) value));
		options.add(new AnimationOption("Animation", screen, setting.animation, false, value -> setting.animation = value));
		options.add(new ParticleOption("Particle", screen, setting.particle, value -> setting.particle = value));
		options.add(new SoundOption("Sound", screen, setting.sound, value -> setting.sound = value));
		return options;
	}

	/**
	 * A mob gets only the physics type and animation rows, and its enum callback casts to
	 * MobPhysicsType.
	 */
	public static List<LegacyOption> generateOptions(Screen screen, MobSetting setting) {
		List<LegacyOption> options = new ArrayList<>();
		options.add(new EnumOption("Physics", screen, "physicsmod.menu.physics_type", setting.type,
				value -> setting.type = (MobPhysicsType) value));
		options.add(new AnimationOption("Animation", screen, setting.animation, false, value -> setting.animation = value));
		return options;
	}
}
