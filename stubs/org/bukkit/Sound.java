/** Stand-in for the Paper server API: a sound (an interface since Paper 1.21.3, as here). */
package org.bukkit;

import standin.StandinSound;

public interface Sound extends net.kyori.adventure.sound.Sound.Type {

    Sound BLOCK_ANVIL_USE = StandinSound.of("BLOCK_ANVIL_USE", "block.anvil.use");
    Sound BLOCK_CHEST_CLOSE = StandinSound.of("BLOCK_CHEST_CLOSE", "block.chest.close");
    Sound BLOCK_CHEST_OPEN = StandinSound.of("BLOCK_CHEST_OPEN", "block.chest.open");
    Sound BLOCK_NOTE_BLOCK_BASS = StandinSound.of("BLOCK_NOTE_BLOCK_BASS", "block.note_block.bass");
    Sound BLOCK_NOTE_BLOCK_CHIME = StandinSound.of("BLOCK_NOTE_BLOCK_CHIME", "block.note_block.chime");
    Sound BLOCK_NOTE_BLOCK_HARP = StandinSound.of("BLOCK_NOTE_BLOCK_HARP", "block.note_block.harp");
    Sound BLOCK_NOTE_BLOCK_HAT = StandinSound.of("BLOCK_NOTE_BLOCK_HAT", "block.note_block.hat");
    Sound BLOCK_NOTE_BLOCK_PLING = StandinSound.of("BLOCK_NOTE_BLOCK_PLING", "block.note_block.pling");
    Sound ENTITY_ENDERMAN_TELEPORT = StandinSound.of("ENTITY_ENDERMAN_TELEPORT", "entity.enderman.teleport");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = StandinSound.of("ENTITY_EXPERIENCE_ORB_PICKUP",
            "entity.experience_orb.pickup");
    Sound ENTITY_ITEM_BREAK = StandinSound.of("ENTITY_ITEM_BREAK", "entity.item.break");
    Sound ENTITY_ITEM_PICKUP = StandinSound.of("ENTITY_ITEM_PICKUP", "entity.item.pickup");
    Sound ENTITY_PLAYER_LEVELUP = StandinSound.of("ENTITY_PLAYER_LEVELUP", "entity.player.levelup");
    Sound ENTITY_VILLAGER_NO = StandinSound.of("ENTITY_VILLAGER_NO", "entity.villager.no");
    Sound ENTITY_VILLAGER_TRADE = StandinSound.of("ENTITY_VILLAGER_TRADE", "entity.villager.trade");
    Sound ENTITY_VILLAGER_YES = StandinSound.of("ENTITY_VILLAGER_YES", "entity.villager.yes");
    Sound UI_BUTTON_CLICK = StandinSound.of("UI_BUTTON_CLICK", "ui.button.click");

    /** The constant's name, as the enum of older versions had it. */
    String name();

    /** Looks a sound up by its constant name; unknown names throw, as on the real server. */
    static Sound valueOf(String name) {
        Sound sound = StandinSound.byName(name);
        if (sound == null) {
            throw new IllegalArgumentException("No enum constant " + Sound.class.getCanonicalName() + "." + name);
        }
        return sound;
    }
}
