/*
 * One server-side setting, collapse, kept in the server JSON file; a missing or unreadable file
 * leaves the default false.
 */
package net.draverix.config;

import com.google.gson.JsonObject;

public class ConfigServer {
	private static final String FILE = "server";

	public static boolean collapse = false;

	public static void load() {
		JsonObject object = ConfigFile.read(FILE);
		if (object != null) ConfigFile.readFields(ConfigServer.class, object);
	}

	public static void save() {
		ConfigFile.write(FILE, ConfigFile.writeFields(ConfigServer.class));
	}
}
