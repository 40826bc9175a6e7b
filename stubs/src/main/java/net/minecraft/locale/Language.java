// Stand-in for Minecraft 1.21.1 (net.minecraft.locale.Language): en_us translations from the mods'
// assets/<namespace>/lang/en_us.json on the classpath (the namespace is taken from the key's parts).
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, Map<String, String>> byNamespace = new ConcurrentHashMap<>();

    private Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public boolean has(String key) {
        return lookup(key) != null;
    }

    public String getOrDefault(String key) {
        String value = lookup(key);
        return value == null ? key : value;
    }

    private String lookup(String key) {
        for (String part : key.split("\\.")) {
            String value = byNamespace.computeIfAbsent(part, Language::load).get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Map<String, String> load(String namespace) {
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (input != null) {
                return new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { });
            }
        } catch (IOException | JsonParseException ignored) {
            // A lang file that can't be read leaves its keys untranslated, as a broken pack does.
        }
        return Map.of();
    }
}
