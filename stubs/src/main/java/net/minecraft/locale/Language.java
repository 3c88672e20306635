// Stand-in for Minecraft: the English translations, read from every assets/<namespace>/lang/en_us.json
// the class path holds.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    public static Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        try {
            // Lang files sit under assets/<namespace>/lang/, found through each namespace's folder.
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only lang files in class-path folders are read, not ones inside jars, unlike the
                // game, which also finds them in mod jars.
                if (!"file".equals(root.getProtocol())) continue;
                java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                if (namespaces == null) continue;
                for (java.io.File namespace : namespaces) {
                    java.io.File lang = new java.io.File(namespace, "lang/en_us.json");
                    if (!lang.isFile()) continue;
                    try (Reader reader = new InputStreamReader(new java.io.FileInputStream(lang), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            // Any bad file fails the whole load here, while the game logs it and goes on.
            throw new IllegalStateException("Could not read the translations", e);
        }
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }
}
