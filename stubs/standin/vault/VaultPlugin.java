// Stand-in for the Vault plugin: registers the in-memory economy as the Economy service.
package standin.vault;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultPlugin extends JavaPlugin {

    public static final String NAME = "Vault";

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(this), this,
                ServicePriority.Normal);
    }
}
