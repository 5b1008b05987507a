package com.solneren.command;

import com.solneren.SolneRenPlugin;
import com.solneren.config.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /sell command — alias for /shop sell with needed arg translation.
 * /sell <amount> → /shop sell hand <amount>
 * /sell all → /shop sell all
 * /sell hand [amount] → /shop sell hand [amount]
 */
public class SellCommand implements CommandExecutor {

    private final SolneRenPlugin plugin;
    private final ShopCommand shopCommand;

    public SellCommand(SolneRenPlugin plugin, ShopCommand shopCommand) {
        this.plugin = plugin;
        this.shopCommand = shopCommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and other non-player senders get only the player-only message; nothing is
        // forwarded to ShopCommand for them.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.comp("player-only"));
            return true;
        }

        // The first argument picks the form: "all" and "hand" in any case; anything else is taken
        // as an amount for the held item. Arguments past the one forwarded are dropped.
        String[] rewritten;
        if (args.length >= 1 && args[0].equalsIgnoreCase("all")) {
            rewritten = new String[]{"sell", "all"};
        } else if (args.length >= 1 && args[0].equalsIgnoreCase("hand")) {
            if (args.length >= 2) {
                rewritten = new String[]{"sell", "hand", args[1]};
            } else {
                rewritten = new String[]{"sell", "hand"};
            }
        } else if (args.length >= 1) {
            // /sell <amount> → /shop sell hand <amount>
            rewritten = new String[]{"sell", "hand", args[0]};
        } else {
            // /sell alone → /shop sell hand
            rewritten = new String[]{"sell", "hand"};
        }

        // The label is passed as "shop" so ShopCommand sees it as its own command, while cmd stays
        // the original /sell command object.
        return shopCommand.onCommand(sender, cmd, "shop", rewritten);
    }
}
