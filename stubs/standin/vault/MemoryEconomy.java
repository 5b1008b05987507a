// Stand-in for an economy plugin behind Vault: balances kept in memory per player UUID.
package standin.vault;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public class MemoryEconomy implements Economy {

    private final Plugin plugin;
    /**
     * BigDecimal so that repeated decimal amounts add up exactly (0.1 + 0.2 covers a 0.3
     * withdrawal). Guarded by this; the shop moves money from async tasks.
     */
    private final Map<UUID, BigDecimal> balances = new HashMap<>();

    public MemoryEconomy(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "MemoryEconomy";
    }

    @Override
    public String format(double amount) {
        // The format is always a dollar sign, grouping and two decimals in US style, so 1234.5
        // gives $1,234.50, whatever currency a real economy plugin would show.
        DecimalFormat df = new DecimalFormat("$#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(amount);
    }

    /**
     * This method is not part of Vault's Economy interface; it only seeds a balance directly,
     * overwriting any earlier one.
     */
    public synchronized void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), BigDecimal.valueOf(amount));
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balanceOf(player).doubleValue();
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return balanceOf(player).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balanceOf(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance.doubleValue(), ResponseType.FAILURE,
                    "Cannot withdraw negative funds");
        }
        BigDecimal after = balance.subtract(BigDecimal.valueOf(amount));
        if (after.signum() < 0) {
            return new EconomyResponse(amount, balance.doubleValue(), ResponseType.FAILURE,
                    "Insufficient funds");
        }
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(amount, after.doubleValue(), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balanceOf(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance.doubleValue(), ResponseType.FAILURE,
                    "Cannot deposit negative funds");
        }
        BigDecimal after = balance.add(BigDecimal.valueOf(amount));
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(amount, after.doubleValue(), ResponseType.SUCCESS, null);
    }

    private BigDecimal balanceOf(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
    }
}
