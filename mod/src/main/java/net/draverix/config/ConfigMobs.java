/*
 * Per-mob physics settings keyed by entity type id, read from and written to the mobs JSON file
 * through ConfigFile.
 */
package net.draverix.config;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.draverix.physics.settings.mobs.MobSetting;
import net.minecraft.world.entity.EntityType;

public class ConfigMobs {
	private static final String FILE = "mobs";

	/** Mob rules by entity type id; a mob without one follows ConfigClient.mobSetting. */
	public static Map<String, MobSetting> customizedMobs = new HashMap<>();

	public static MobSetting getMobSetting(EntityType<?> type) {
		// The key is the type's registry id as a string.
		MobSetting setting = customizedMobs.get(EntityType.getKey(type).toString());
		return setting != null ? setting : ConfigClient.mobSetting;
	}

	public static void resetMobs() {
		customizedMobs.clear();
		save();
	}

	public static void load() {
		JsonObject object = ConfigFile.read(FILE);
		if (object != null) ConfigFile.readFields(ConfigMobs.class, object);
		// A JSON null for customizedMobs makes readFields store null, so the map is replaced with
		// an empty one.
		if (customizedMobs == null) customizedMobs = new HashMap<>();
	}

	public static void save() {
		ConfigFile.write(FILE, ConfigFile.writeFields(ConfigMobs.class));
	}
}
