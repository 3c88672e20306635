package net.draverix.config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.draverix.bridge.ModLoaderFunctions;
import net.draverix.physics.StarterClient;

/**
 * Reads and writes one config class as a JSON file in the game's config folder. Every public
 * static, non-final field of the class is one key.
 */
final class ConfigFile {
	static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private ConfigFile() {
	}

	static Path path(String name) {
		return ModLoaderFunctions.getGameDir().resolve("config").resolve("physicsmod").resolve(name + ".json");
	}

	/** The file as a JSON object, or null when it is missing or not a JSON object. */
	static JsonObject read(String name) {
		Path path = path(name);
		if (!Files.isRegularFile(path)) return null;
		try {
			JsonElement element = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (Exception e) {
			StarterClient.logger.warn("Could not read config {}: {}", path, e.getMessage());
			return null;
		}
	}

	/** Sets each field that the object holds in a readable form; the others keep their values. */
	static void readFields(Class<?> config, JsonObject object) {
		for (Field field : fields(config)) {
			JsonElement value = object.get(field.getName());
			if (value == null) continue;
			try {
				Object read = GSON.fromJson(value, field.getGenericType());
				if (read != null || !field.getType().isPrimitive()) field.set(null, read);
			} catch (Exception e) {
				StarterClient.logger.warn("Config {}: ignoring {}", config.getSimpleName(), field.getName());
			}
		}
	}

	static JsonObject writeFields(Class<?> config) {
		JsonObject object = new JsonObject();
		for (Field field : fields(config)) {
			try {
				object.add(field.getName(), GSON.toJsonTree(field.get(null), field.getGenericType()));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return object;
	}

	static void write(String name, JsonObject object) {
		Path path = path(name);
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(object), StandardCharsets.UTF_8);
		} catch (IOException e) {
			StarterClient.logger.error("Could not write config {}", path, e);
		}
	}

	private static Iterable<Field> fields(Class<?> config) {
		java.util.List<Field> fields = new java.util.ArrayList<>();
		for (Field field : config.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
					&& !Modifier.isTransient(modifiers))
				fields.add(field);
		}
		return fields;
	}
}
