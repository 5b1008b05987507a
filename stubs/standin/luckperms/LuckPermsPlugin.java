// Stand-in for the LuckPerms plugin: only its presence is checked, so it has no API.
package standin.luckperms;

import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {

    public static final String NAME = "LuckPerms";
}
