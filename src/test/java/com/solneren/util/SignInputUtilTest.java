/*
 * Drives SignInputUtil's chat prompts through slot 10 of the admin item editor for a diamond item.
 * It checks that "cancel" reopens the editor without changing the buy price, that a long answer is
 * cut to 100 characters, that an unanswered prompt expires with a message and releases chat, and
 * that quitting drops a pending prompt.
 */
package com.solneren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.admin.AdminItemEditorGui;
import com.solneren.gui.admin.AdminItemEditorHolder;
import com.solneren.gui.shop.ShopTestBase;
import com.solneren.model.ShopItem;

import java.math.BigDecimal;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Chat prompts, through the buy-price prompt of the admin item editor (slot 10). */
class SignInputUtilTest extends ShopTestBase {

    @Test
    void cancelGoesBackAnswersAreCappedUnansweredPromptsTimeOutAndQuittingDropsThem() {
        start();
        Player admin = join("Admin", true);
        ShopItem diamond = item(Material.DIAMOND);
        server.run(() -> AdminItemEditorGui.open(admin, plugin, diamond.getId()));
        server.settle();

        press(admin, 10);
        assertTrue(SignInputUtil.hasPendingInput(admin.getUniqueId()));
        assertEquals("  Type your answer in chat. Type cancel to go back.", lastMessage(admin));
        server.chat(admin, "cancel");
        assertInstanceOf(AdminItemEditorHolder.class, top(admin).getHolder());
        // The price is compared with compareTo, which ignores scale, so 150 and 150.00 count as
        // equal.
        assertEquals(0, new BigDecimal("150").compareTo(diamond.getBuyPrice()));

        press(admin, 10);
        // This answer is 151 characters long; the stored buy-price expression keeps 100 of them.
        server.chat(admin, "%" + "9".repeat(150));
        assertEquals(100, diamond.getBuyPriceExpr().length());

        press(admin, 10);
        // The prompt is still pending after 1150 ticks and gone by 1210, so the timeout falls
        // between them.
        server.tick(1150);
        assertTrue(SignInputUtil.hasPendingInput(admin.getUniqueId()));
        server.tick(60);
        assertFalse(SignInputUtil.hasPendingInput(admin.getUniqueId()));
        assertTrue(messages(admin).contains("Input timed out."));
        server.chat(admin, "hello");
        // Once the prompt has expired, chat goes out as ordinary chat instead of being taken as an
        // answer.
        assertEquals("<Admin> hello", lastMessage(admin));

        server.run(() -> AdminItemEditorGui.open(admin, plugin, diamond.getId()));
        server.settle();
        press(admin, 10);
        server.quit(admin);
        assertFalse(SignInputUtil.hasPendingInput(admin.getUniqueId()));
    }
}
