/*
 * Per-block physics settings keyed by block registry id, read from and written to the blocks JSON
 * file through ConfigFile.
 */
package net.draverix.config;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.draverix.physics.settings.blocks.BlockSetting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class ConfigBlocks {
	private static final String FILE = "blocks";

	/** Block rules by block id; a block without one follows ConfigClient.blockSetting. */
	public static Map<String, BlockSetting> customizedBlocks = new HashMap<>();

	public static BlockSetting getBlockSetting(Block block) {
		// A null block, or a null key from the registry, skips the map lookup.
		Identifier id = block == null ? null : BuiltInRegistries.BLOCK.getKey(block);
		BlockSetting setting = id == null ? null : customizedBlocks.get(id.toString());
		return setting != null ? setting : ConfigClient.blockSetting;
	}

	public static void resetBlocks() {
		customizedBlocks.clear();
		save();
	}

	public static void load() {
		JsonObject object = ConfigFile.read(FILE);
		if (object != null) ConfigFile.readFields(ConfigBlocks.class, object);
		// readFields stores JSON null into object fields, so a null map is replaced with an empty
		// one before getBlockSetting reads it.
		if (customizedBlocks == null) customizedBlocks = new HashMap<>();
	}

	public static void save() {
		ConfigFile.write(FILE, ConfigFile.writeFields(ConfigBlocks.class));
	}
}
