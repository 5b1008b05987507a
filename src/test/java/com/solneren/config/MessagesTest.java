package com.solneren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MessagesTest extends PluginTestBase {

    @Test
    void formatsPlaceholdersPrefixAndSounds() throws IOException {
        Files.createDirectories(dataFile("lang"));
        Files.writeString(dataFile("lang/en_US.yml"), String.join("\n",
                "prefix: '&8[&6Shop&8] '",
                "test-legacy: '&cRed &lbold'",
                "test-mixed: '<green>Green &cstays green'",
                "test-value: '<gray>Got {item}'",
                "test-value-sound: entity_player_levelup",
                "test-quiet: 'Quiet'",
                "test-quiet-sound: NO_SUCH_SOUND", ""));
        start();

        assertEquals("§cRed §lbold", Messages.get("test-legacy"));
        // With MiniMessage tags present, legacy codes are dropped rather than shown.
        assertEquals("§aGreen stays green", Messages.get("test-mixed"));
        // Values go in as they are in get, but with their tags removed in comp.
        assertEquals("§7Got §cGem", Messages.get("test-value", "{item}", "<red>Gem"));
        assertEquals("Got Gem", PlainTextComponentSerializer.plainText()
                .serialize(Messages.comp("test-value", "{item}", "<rainbow>Gem</rainbow>")));
        // Keys the file lacks come from the jar's copy.
        assertTrue(Messages.has("no-permission"));

        Player alice = join("Alice", false);
        server.run(() -> {
            Messages.sendMessage(alice, "test-value", "{item}", "Gem");
            Messages.sendMessage(alice, "test-quiet");
        });
        assertEquals(List.of("[Shop] Got Gem", "[Shop] Quiet"), messages(alice));
        // An unknown sound name is skipped without harm.
        assertEquals(List.of("ENTITY_PLAYER_LEVELUP"), server.sounds(alice));
    }

    @Test
    void partialLanguageFileTakesMissingKeysFromEnglish() throws IOException {
        Files.createDirectories(dataFile("lang"));
        Files.writeString(dataFile("config.yml"), "language: de\n");
        Files.writeString(dataFile("lang/de.yml"), "prefix: '&6[Laden] '\nhelp-header: 'Laden'\n");
        start();

        Player alice = join("Alice", false);
        server.run(() -> Messages.sendMessage(alice, "invalid-command"));
        assertEquals(List.of("[Laden] Unknown command. Use /shop help."), messages(alice));
        // The missing keys are saved into the language file, its own keys kept.
        String saved = Files.readString(dataFile("lang/de.yml"));
        assertTrue(saved.contains("help-shop") && saved.contains("Laden"), saved);
    }
}
