// Stand-in for an AuctionHouse plugin: exposes its sales storage, found by reflection.
package standin.auctionhouse;

import org.bukkit.plugin.java.JavaPlugin;

public class AuctionHousePlugin extends JavaPlugin {

    public static final String NAME = "AuctionHouse";

    /** Made with the plugin, so sales can be recorded before it is enabled. */
    private final AuctionHouseStorage storage = new AuctionHouseStorage();

    public AuctionHouseStorage getStorage() {
        return storage;
    }
}
