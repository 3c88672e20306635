package net.draverix.physics.vines;

import java.util.ArrayList;
import java.util.List;

import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.draverix.physics.settings.gui.EnumOption;
import net.draverix.physics.settings.gui.legacy.LegacyOption;
import net.draverix.physics.settings.mobs.MobPhysicsType;
import net.draverix.physics.settings.mobs.MobSetting;
import net.minecraft.client.gui.screens.Screen;

/** The option rows that edit a block or mob setting in place. */
public class AdjustableUtil {
	public static List<LegacyOption> generateOptions(Screen screen, BlockSetting setting) {
		List<LegacyOption> options = new ArrayList<>();
		options.add(new EnumOption("Physics", screen, "physicsmod.menu.physics_type", setting.type,
				value -> setting.type = (BlockPhysicsType) value));
		return options;
	}

	public static List<LegacyOption> generateOptions(Screen screen, MobSetting setting) {
		List<LegacyOption> options = new ArrayList<>();
		options.add(new EnumOption("Physics", screen, "physicsmod.menu.physics_type", setting.type,
				value -> setting.type = (MobPhysicsType) value));
		return options;
	}
}
