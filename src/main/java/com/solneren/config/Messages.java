package com.solneren.config;

import com.solneren.SolneRenPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Wrapper for YAML message loading with MiniMessage text formatting and sound support.
 *
 * Language file structure (lang/en_US.yml):
 *   - All message strings with prefix
 *   - Optional <key>-sound entries for auto-playing sounds
 *
 * Usage:
 *   Messages.load(plugin) — call on enable/reload
 *   Messages.sendMessage(player, "key", placeholders...) — send + optional sound
 *   Messages.get("key", placeholders...) — get formatted string (no sound)
 *   Messages.comp("key", placeholders...) — get formatted Component (no sound)
 */
public class Messages {

    /**
     * This is null until load() runs; every lookup below dereferences it.
     */
    private static FileConfiguration messagesConfig;

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);
    private static final Pattern MINIMESSAGE_PATTERN = Pattern.compile("<[a-zA-Z_/!#][^>]*>");

    /**
     * Load (or reload) messages from the configured language file.
     * Extracts default language files on first run.
     */
    public static void load(SolneRenPlugin plugin) {
        // Ensure lang directory exists and default files are extracted
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        File defaultLang = new File(langFolder, "en_US.yml");

        // Migrate old messages.yml to lang/en_US.yml if it exists
        File oldMessages = new File(plugin.getDataFolder(), "messages.yml");
        // Migration runs only when en_US.yml is absent, so an existing en_US.yml is never replaced
        // by the old file.
        if (oldMessages.exists() && !defaultLang.exists()) {
            try {
                Files.copy(oldMessages.toPath(), defaultLang.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Migrated messages.yml to lang/en_US.yml");
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to migrate messages.yml to lang/en_US.yml: " + e.getMessage());
            }
        }

        // Extract default en_US.yml if it doesn't exist
        if (!defaultLang.exists()) {
            // Extraction comes after migration so a migrated file is not shadowed by the bundled
            // copy.
            plugin.saveResource("lang/en_US.yml", false);
        }

        // Load the configured language
        String language = plugin.getConfig().getString("language", "en_US");
        File langFile = new File(langFolder, language + ".yml");

        // If the configured file is missing, en_US is loaded instead, but the language string
        // keeps the configured name.
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + language + ".yml not found, falling back to en_US");
            langFile = defaultLang;
        }

        YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);

        // Set defaults from en_US as fallback for any missing keys
        if (!language.equals("en_US")) {
            YamlConfiguration fallback = YamlConfiguration.loadConfiguration(defaultLang);
            langConfig.setDefaults(fallback);
            langConfig.options().copyDefaults(true);
        }

        // Also try to load from JAR defaults and merge any missing keys
        InputStream jarDefault = plugin.getResource("lang/en_US.yml");
        if (jarDefault != null) {
            YamlConfiguration embeddedDefaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(jarDefault, StandardCharsets.UTF_8));
            boolean added = false;
            // getKeys(true) includes section paths as well as leaf values, so a missing section is
            // copied whole.
            for (String key : embeddedDefaults.getKeys(true)) {
                if (!langConfig.contains(key, true)) {
                    langConfig.set(key, embeddedDefaults.get(key));
                    added = true;
                }
            }
            // The file is rewritten only when keys were added. A failed save is ignored; the
            // merged keys still apply in memory.
            if (added) {
                try {
                    langConfig.save(langFile);
                } catch (IOException ignored) {}
            }
        }

        messagesConfig = langConfig;
    }

    /**
     * Get a formatted message by key with no placeholder replacement.
     */
    public static String get(String key) {
        // A missing key returns the key itself as the message text.
        String msg = messagesConfig.getString(key, key);
        // Convert legacy codes to section signs for plain text output
        return LEGACY_SECTION.serialize(parseToComponent(msg));
    }

    /**
     * Get a message by key with placeholder replacement and formatting.
     */
    public static String get(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Unlike comp(), values are not stripped here, so tags inside a value are parsed as
            // formatting.
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        return LEGACY_SECTION.serialize(parseToComponent(msg));
    }

    /**
     * Get a message as a formatted Adventure Component.
     */
    public static Component comp(String key) {
        String msg = messagesConfig.getString(key, key);
        return parseToComponent(msg);
    }

    /**
     * Get a message as an Adventure Component with placeholder replacement and formatting.
     * Placeholder values are escaped for MiniMessage to prevent item names with angle brackets
     * from corrupting the message (e.g., item names like "<rainbow>SPECIAL</rainbow>").
     */
    public static Component comp(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Values have their tags removed rather than shown literally, so
            // "<rainbow>SPECIAL</rainbow>" becomes "SPECIAL". A null value becomes an empty
            // string. Keys are replaced as given.
            String escaped = escapeMiniMessage(placeholders[i + 1]);
            msg = msg.replace(placeholders[i], escaped);
        }
        return parseToComponent(msg);
    }

    /**
     * Get a prefixed message by key string concatenation.
     */
    public static String prefixed(String key) {
        // Prefix and message are serialized separately and joined as strings, so a color left open
        // in the prefix carries into an uncolored message.
        return get("prefix") + get(key);
    }

    /**
     * Get a prefixed message by key with placeholders.
     */
    public static String prefixed(String key, String... placeholders) {
        return get("prefix") + get(key, placeholders);
    }

    /**
     * Get a prefixed Component — prefix + message combined.
     */
    public static Component prefixedComp(String key, String... placeholders) {
        // The message is appended as a child of the prefix, so it inherits any style the prefix
        // sets and it does not override.
        return comp("prefix").append(comp(key, placeholders));
    }

    /**
     * Send a prefixed message to a player and play the configured sound if present.
     * The sound lookup key is derived from the message key + "-sound".
     * Example: "purchase-success" → looks for "purchase-success-sound" in lang config.
     */
    public static void sendMessage(Player player, String key, String... placeholders) {
        player.sendMessage(prefixedComp(key, placeholders));
        playSound(player, key);
    }

    /**
     * Send a raw Component message to a player (no prefix) and play sound if present.
     */
    public static void sendRaw(Player player, String key, String... placeholders) {
        player.sendMessage(comp(key, placeholders));
        playSound(player, key);
    }

    /**
     * Play the sound associated with a message key, if configured.
     * Sound key pattern: <msgKey>-sound (e.g., "purchase-success" → "purchase-success-sound").
     */
    private static void playSound(Player player, String msgKey) {
        String soundKey = msgKey + "-sound";
        String soundName = messagesConfig.getString(soundKey);
        // A missing key, an empty value or "NONE" in any case means no sound.
        if (soundName == null || soundName.isEmpty() || soundName.equalsIgnoreCase("NONE")) {
            return;
        }
        try {
            // Names are uppercased, so config values are case-insensitive. The sound plays at the
            // player's location at volume and pitch 1.0.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Invalid sound name — silently ignore to avoid breaking functionality
        }
    }

    /**
     * Check if a message key exists in the config.
     */
    public static boolean has(String key) {
        return messagesConfig.contains(key);
    }

    /** Matches § followed by a valid legacy color/format code. */
    private static final Pattern SECTION_SIGN_PATTERN = Pattern.compile("§[0-9a-fk-orxA-FK-ORX]");

    /**
     * Parse a string into an Adventure Component, auto-detecting format.
     * Detects MiniMessage tags, legacy § codes, and legacy & codes.
     * Strips legacy codes from MiniMessage in-place so they don't leak into plain text.
     */
    private static Component parseToComponent(String msg) {
        if (msg == null || msg.isEmpty()) {
            return Component.empty();
        }
        boolean hasMiniTags = MINIMESSAGE_PATTERN.matcher(msg).find();
        boolean hasLegacyAmpersand = LEGACY_PATTERN.matcher(msg).find();
        boolean hasSectionSign = msg.indexOf('§') >= 0;

        // Same precedence as GuiConfig.parseText: MiniMessage first with legacy codes stripped,
        // then section signs, then ampersands.
        if (hasMiniTags) {
            // If mixing formats, strip legacy codes so MiniMessage doesn't let them leak
            if (hasSectionSign) {
                msg = SECTION_SIGN_PATTERN.matcher(msg).replaceAll("");
            }
            if (hasLegacyAmpersand) {
                msg = msg.replaceAll("&([0-9a-fk-orxA-FK-ORX])", "");
            }
            return MINI.deserialize(msg);
        }
        if (hasSectionSign) {
            return LEGACY_SECTION.deserialize(msg);
        }
        if (hasLegacyAmpersand) {
            return LEGACY_AMPERSAND.deserialize(msg);
        }
        // No formatting — wrap in Component.text to prevent accidental MiniMessage parsing
        return Component.text(msg);
    }

    /**
     * Parse a MiniMessage string into a non-italic Component.
     * All lore lines from config should use this to prevent Minecraft's italic default.
     */
    public static Component lore(String key, String... placeholders) {
        // Italic is explicitly false because lore renders in italic unless told otherwise.
        return comp(key, placeholders).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Escape MiniMessage placeholder values so that item names like
     * "<rainbow>SPECIAL</rainbow>" don't get parsed as tags.
     * Strips any MiniMessage tags to prevent accidental parsing in dynamic content.
     */
    private static String escapeMiniMessage(String input) {
        // Null becomes an empty string so replace() never receives null.
        if (input == null) return "";
        return MINI.stripTags(input);
    }
}
