// Stand-in for Minecraft 1.21.1 (net.minecraft.locale.Language): en_us translations from the mods'
// assets/<namespace>/lang/en_us.json on the classpath (the namespace is taken from the key's parts).
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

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
        Map<String, String> entries = new HashMap<>();
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (input != null) {
                Matcher matcher = ENTRY.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    entries.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
                }
            }
        } catch (IOException ignored) {
            // A lang file that can't be read leaves its keys untranslated, as a broken pack does.
        }
        return entries;
    }

    private static String unescape(String text) {
        return text.replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
    }
}
