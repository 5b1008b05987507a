/*
 * Covers making a chest shop by writing [Shop] on a wall sign on a chest. The fee is taken and a
 * setup screen opens, where the item is picked and prices are typed. The finished shop writes its
 * item and prices onto the sign. Refusals cover the sign type, the attached chest, the header,
 * permission, game mode, money, an existing shop on the chest or sign, and the per-player limit.
 * Bad prices return to the setup screen, and cancel there breaks the sign.
 */
package com.solneren.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solneren.gui.chestshop.ChestShopTestBase;
import com.solneren.gui.chestshop.ShopSetupHolder;
import com.solneren.model.ChestShop;

import java.math.BigDecimal;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ShopSignListenerTest extends ChestShopTestBase {

    @Test
    void createsAShopFromASignOnAChest() {
        start();
        placeChestAndSign(3, 3);
        Player alice = joinWith("Alice", 500);
        server.give(alice, new ItemStack(Material.DIAMOND, 5));

        server.writeSign(alice, sign, "[Shop]");
        // Writing the header takes the 100.00 creation fee, going from 500 down to 400, and opens
        // setup.
        assertEquals(400, economy().getBalance(alice), 1e-9);
        assertInstanceOf(ShopSetupHolder.class, top(alice).getHolder());

        ChestShop shop = fillSetup(alice, Material.DIAMOND, "12.5", "8");
        assertNotNull(shop);
        // Prices are kept as BigDecimal at two decimal places, so 12.5 becomes 12.50.
        assertEquals(new BigDecimal("12.50"), shop.getBuyPrice());
        assertEquals(new BigDecimal("8.00"), shop.getSellPrice());
        assertEquals(Material.DIAMOND, shop.getCachedItem().getType());
        assertTrue(lastMessage(alice).contains("Chest shop created for Diamond"), lastMessage(alice));
        // The sign is rewritten as header, item name, buy line and sell line.
        assertEquals("[Shop]", signLine(0));
        assertEquals("Diamond", signLine(1));
        assertEquals("Buy $12.50", signLine(2));
        assertEquals("Sell $8.00", signLine(3));
        // The picked stack is only copied: the player keeps it.
        assertEquals(5, count(alice, Material.DIAMOND));
    }

    @Test
    void refusesSignsAndPlayersThatMayNotCreate() {
        // A limit of one shop per player, for the last check in this test.
        config("chest-shops:\n  max-shops-per-player: 1\n");
        start();
        Player alice = joinWith("Alice", 1000);
        server.give(alice, new ItemStack(Material.DIAMOND, 5));

        server.setBlock(server.world(), 20, 64, 20, Material.CHEST);
        sign = server.setBlock(server.world(), 20, 65, 20, Material.OAK_SIGN);
        // A lowercase header is still recognised, but a standing sign on top of a chest is
        // refused.
        server.writeSign(alice, sign, "[shop]");
        assertTrue(lastMessage(alice).endsWith("A chest shop needs a wall sign."), lastMessage(alice));

        // A wall sign facing south at 21, 64, 20 hangs on no chest.
        sign = server.setBlock(server.world(), 21, 64, 20, Material.OAK_WALL_SIGN, BlockFace.SOUTH);
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("must be attached to a chest."), lastMessage(alice));

        placeChestAndSign(3, 3);
        int said = messages(alice).size();
        // A sign without the header is ignored and sends no message at all.
        server.writeSign(alice, sign, "Hello");
        assertEquals(said, messages(alice).size());
        // With the create permission set explicitly false the header is refused; revoking it
        // afterwards restores the default.
        server.grant(alice, "solneren.chestshop.create", false);
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("permission to create chest shops."), lastMessage(alice));
        server.revoke(alice, "solneren.chestshop.create");

        server.setGameMode(alice, GameMode.CREATIVE);
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("in creative mode."), lastMessage(alice));
        server.setGameMode(alice, GameMode.SURVIVAL);

        // One cent below the 100.00 fee is refused, not charged, and opens no setup screen.
        economy().setBalance(alice, 99.99);
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("costs $100.00."), lastMessage(alice));
        assertEquals(99.99, economy().getBalance(alice), 1e-9);
        assertFalse(top(alice).getHolder() instanceof ShopSetupHolder);

        economy().setBalance(alice, 1000);
        ChestShop first = create(alice, Material.DIAMOND, "5", null);
        assertNotNull(first);
        assertEquals(900, economy().getBalance(alice), 1e-9);

        // A second sign on the same chest, then the shop's own sign re-hung on another chest.
        sign = server.setBlock(server.world(), 2, 64, 3, Material.OAK_WALL_SIGN, BlockFace.WEST);
        // This wall sign faces west from x 2 onto the shop's chest at 3, 64, 3, which already has
        // a shop.
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("This chest already has a shop."), lastMessage(alice));
        // A new sign at the first shop's sign position, hung on a fresh chest at 4, 64, 4, still
        // counts as that shop's sign.
        server.setBlock(server.world(), 4, 64, 4, Material.CHEST);
        sign = server.setBlock(server.world(), 3, 64, 4, Material.OAK_WALL_SIGN, BlockFace.WEST);
        server.writeSign(alice, sign, "[Shop]");
        assertTrue(lastMessage(alice).endsWith("This sign already belongs to a shop."), lastMessage(alice));

        placeChestAndSign(9, 9);
        server.writeSign(alice, sign, "[Shop]");
        // A fresh chest and sign, but Alice already has her one allowed shop, so no fee is taken
        // and only one shop exists.
        assertTrue(lastMessage(alice).endsWith("the maximum of 1 chest shops."), lastMessage(alice));
        assertEquals(900, economy().getBalance(alice), 1e-9);
        assertEquals(1, plugin.getChestShopCache().size());
    }

    @Test
    void rejectsBadPricesAndCancelBreaksTheSign() {
        start();
        placeChestAndSign(3, 3);
        Player alice = joinWith("Alice", 500);
        server.give(alice, new ItemStack(Material.DIAMOND, 5));
        server.writeSign(alice, sign, "[Shop]");
        // Picks the diamond as the shop's item.
        click(alice, rawSlotOf(alice, Material.DIAMOND), ClickType.LEFT);

        // Words, zero, negatives, exponent notation, fractions of a cent and cancel are all
        // refused as a buy price, each with the same message.
        for (String typed : new String[] {"abc", "0", "-5", "1e3", "0.004", "cancel"}) {
            typeBuyPrice(alice, typed);
            assertTrue(lastMessage(alice).endsWith("That is not a valid price."), typed + ": " + lastMessage(alice));
        }
        // One cent over the 1000000.00 maximum gets the range message instead.
        typeBuyPrice(alice, "1000000.01");
        assertTrue(lastMessage(alice).endsWith("between $0.01 and $1000000.00."), lastMessage(alice));

        // Create is inert while no buy price is set.
        click(alice, 20, ClickType.LEFT);
        assertInstanceOf(ShopSetupHolder.class, top(alice).getHolder());
        assertNull(plugin.getChestShopCache().getBySign(sign));

        // The upper bound is inclusive: exactly 1000000 is accepted and the setup becomes ready.
        typeBuyPrice(alice, "1000000");
        assertTrue(((ShopSetupHolder) top(alice).getHolder()).isReady());

        // Slot 24 cancels setup, breaking the sign and making no shop.
        click(alice, 24, ClickType.LEFT);
        assertEquals(Material.AIR, server.call(sign::getType));
        assertEquals(0, plugin.getChestShopCache().size());
    }

    /** Types a buy price into the setup prompt; refused or not, the setup comes back. */
    private void typeBuyPrice(Player player, String typed) {
        // Slot 11 asks for the buy price, and the chat line that follows answers it.
        click(player, 11, ClickType.LEFT);
        server.chat(player, typed);
        assertInstanceOf(ShopSetupHolder.class, top(player).getHolder(), typed);
    }
}
