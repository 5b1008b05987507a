/** Stand-in server: the start program; runs the plugin and acts out the lines typed on standard input. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import standin.auctionhouse.AuctionHousePlugin;
import standin.vault.MemoryEconomy;
import standin.worldguard.WorldGuardPlugin;

/**
 * Usage: {@code standin.Main [dataDir] [--no-vault] [PlaceholderAPI] [WorldGuard] [LuckPerms] [AuctionHouse]}.
 * The data directory (default run/) is kept, so a second run resumes where the first stopped.
 */
public final class Main {

    private static final Map<String, String> STANDINS = new LinkedHashMap<>();

    static {
        STANDINS.put("Vault", "standin.vault.VaultPlugin");
        STANDINS.put("PlaceholderAPI", "standin.placeholderapi.PlaceholderAPIPlugin");
        STANDINS.put("WorldGuard", "standin.worldguard.WorldGuardPlugin");
        STANDINS.put("LuckPerms", "standin.luckperms.LuckPermsPlugin");
        STANDINS.put("AuctionHouse", "standin.auctionhouse.AuctionHousePlugin");
    }

    private static final long CLICK_GAP_MS = 250;

    private static final String HELP = """
            join <name> [op] | as <name>|console | /<command> | tab /<partial> | say <text>
            click <raw slot> [left|right|shift-left|shift-right|double] | close | gui | inv | hold <0-8>
            give <MATERIAL> [amount] | put <x> <y> <z> <MATERIAL> [amount] | bal [amount]
            mode <survival|creative|adventure|spectator> | sneak on|off | grant <node> [false] | revoke <node>
            look <x> <y> <z>|none | set <x> <y> <z> <MATERIAL> [facing] | sign <x> <y> <z> <line>|<line>...
            block <x> <y> <z> | use <x> <y> <z> | break <x> <y> <z> | explode <x> <y> <z> [radius] [block]
            chunk <cx> <cz> [unload] | wait <ticks> | quit [name] | stop
            region <id> <x1> <y1> <z1> <x2> <y2> <z2> [<flag> allow|deny] | region <id> <flag> allow|deny
            ahsale <MATERIAL> <price> [days ago] | papi <text>""";

    /** A line that cannot be acted out; its message is the hint printed. */
    private static final class Usage extends RuntimeException {
        Usage(String hint) {
            super(hint);
        }
    }

    private final StandinServer server;
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** The window title each player was last seen with, to report windows opening and closing. */
    private final Map<Player, String> shownWindows = new HashMap<>();
    /** When each player last clicked or used a block (wall clock), to pace piped lines like a person. */
    private final Map<Player, Long> lastClicks = new HashMap<>();
    private CommandSender actor;

    private Main(StandinServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File("run");
        boolean vault = true;
        List<String> standins = new ArrayList<>();
        for (String arg : args) {
            String name = STANDINS.keySet().stream().filter(arg::equalsIgnoreCase).findFirst().orElse(null);
            if (arg.equals("--no-vault")) {
                vault = false;
            } else if (name != null) {
                standins.add(name);
            } else if (arg.startsWith("-")) {
                // No System.exit: under exec:java that would end Maven itself
                System.err.println("Usage: standin.Main [dataDir] [--no-vault] " + String.join(" ", STANDINS.keySet()));
                return;
            } else {
                dataDir = new File(arg);
            }
        }
        standins.remove("Vault");
        if (vault) {
            standins.add(0, "Vault");
        }

        StandinServer server = StandinServer.start(dataDir);
        server.onMessage((player, text) -> System.out.println("[" + player.getName() + "] " + text));
        for (String name : standins) {
            // Each plugin here is built from a description made in code (a name, version "1.0" and
            // main class), and the project's own plugin.yml is read from the classpath, whereas a
            // Paper server loads plugins from the jar files in its plugins folder.
            server.loadPlugin(new PluginDescriptionFile(name, "1.0", STANDINS.get(name)));
        }
        try (InputStream yml = Main.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (yml == null) {
                throw new IllegalStateException("plugin.yml is not on the classpath");
            }
            server.loadPlugin(yml);
        }
        server.enablePlugins();
        System.out.println("Ready. Type help for the lines it takes.");

        Main main = new Main(server);
        // Typed lines are on the screen already; lines piped in are echoed so the output reads as a session
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Trailing spaces stay: "tab /shop " asks for the next word
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line);
            }
            if (line.strip().equals("stop")) {
                break;
            }
            try {
                main.act(line);
            } catch (Usage ex) {
                System.out.println("Usage: " + ex.getMessage());
            } catch (RuntimeException ex) {
                System.out.println("Failed: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
            server.settle();
            main.reportWindows();
        }
        server.stop();
    }

    private void act(String line) {
        if (line.startsWith("/")) {
            server.command(actor(), line);
            return;
        }
        String[] a = line.split(" +");
        String word = a[0].toLowerCase(Locale.ROOT);
        String rest = line.substring(a[0].length()).stripLeading();
        switch (word) {
            case "help" -> System.out.println(HELP);
            case "join" -> {
                need(a, 2, "join <name> [op]");
                Player player = server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                players.put(player.getName().toLowerCase(Locale.ROOT), player);
                actor = player;
            }
            case "as" -> {
                need(a, 2, "as <name>|console");
                actor = a[1].equalsIgnoreCase("console") ? Bukkit.getConsoleSender() : player(a[1]);
            }
            case "quit" -> {
                Player player = a.length > 1 ? player(a[1]) : player();
                server.quit(player);
                players.remove(player.getName().toLowerCase(Locale.ROOT));
                shownWindows.remove(player);
                lastClicks.remove(player);
                if (actor == player) {
                    actor = null;
                }
            }
            case "tab" -> {
                need(a, 2, "tab /shop ad");
                System.out.println(server.tabComplete(player(), rest));
            }
            case "say" -> {
                need(a, 2, "say <text>");
                server.chat(player(), rest.strip());
            }
            case "click" -> {
                need(a, 2, "click <raw slot> [left|right|shift-left|shift-right|double]");
                ClickType type = switch (a.length > 2 ? a[2].toLowerCase(Locale.ROOT) : "left") {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift-left" -> ClickType.SHIFT_LEFT;
                    case "shift-right" -> ClickType.SHIFT_RIGHT;
                    case "double" -> ClickType.DOUBLE_CLICK;
                    default -> throw new Usage("click <raw slot> [left|right|shift-left|shift-right|double]");
                };
                Player player = player();
                pace(player);
                server.click(player, number(a[1]), type);
                lastClicks.put(player, System.currentTimeMillis());
            }
            case "close" -> server.run(() -> player().closeInventory());
            case "gui" -> server.run(this::showWindow);
            case "inv" -> server.run(this::showInventory);
            case "hold" -> {
                need(a, 2, "hold <0-8>");
                int slot = number(a[1]);
                server.run(() -> player().getInventory().setHeldItemSlot(slot));
            }
            case "give" -> {
                need(a, 2, "give <MATERIAL> [amount]");
                ItemStack stack = new ItemStack(material(a[1]), a.length > 2 ? number(a[2]) : 1);
                server.give(player(), stack).values().forEach(left -> System.out.println("Did not fit: " + describe(left)));
            }
            case "put" -> {
                need(a, 5, "put <x> <y> <z> <MATERIAL> [amount]");
                Block block = block(a, 1);
                ItemStack stack = new ItemStack(material(a[4]), a.length > 5 ? number(a[5]) : 1);
                server.run(() -> {
                    if (!(block.getState() instanceof Container container)) {
                        throw new Usage("put: " + block.getType() + " at " + a[1] + " " + a[2] + " " + a[3] + " is not a chest");
                    }
                    container.getInventory().addItem(stack).values()
                            .forEach(left -> System.out.println("Did not fit: " + describe(left)));
                });
            }
            case "bal" -> {
                Player player = player();
                Economy economy = economy();
                if (a.length > 1) {
                    double amount = decimal(a[1]);
                    server.run(() -> ((MemoryEconomy) economy).setBalance(player, amount));
                }
                System.out.println("[" + player.getName() + "] balance: " + economy.format(economy.getBalance(player)));
            }
            case "mode" -> {
                need(a, 2, "mode <survival|creative|adventure|spectator>");
                server.setGameMode(player(), parse(GameMode.class, a[1], "mode <survival|creative|adventure|spectator>"));
            }
            case "sneak" -> {
                need(a, 2, "sneak on|off");
                server.setSneaking(player(), onOff(a[1], "sneak on|off"));
            }
            case "grant" -> {
                need(a, 2, "grant <node> [false]");
                server.grant(player(), a[1], a.length < 3 || Boolean.parseBoolean(a[2]));
            }
            case "revoke" -> {
                need(a, 2, "revoke <node>");
                server.revoke(player(), a[1]);
            }
            case "look" -> {
                need(a, 2, "look <x> <y> <z>|none");
                server.lookAt(player(), a[1].equalsIgnoreCase("none") ? null : block(a, 1));
            }
            case "set" -> {
                need(a, 5, "set <x> <y> <z> <MATERIAL> [facing]");
                BlockFace facing = a.length > 5 ? parse(BlockFace.class, a[5], "facing: north, east, south or west") : null;
                server.setBlock(server.world(), number(a[1]), number(a[2]), number(a[3]), material(a[4]), facing);
            }
            case "sign" -> {
                need(a, 5, "sign <x> <y> <z> [Shop]|line 2|line 3|line 4");
                Block block = block(a, 1);
                String text = line.split(" +", 5)[4];
                server.writeSign(player(), block, text.split("\\|", -1));
            }
            case "block" -> {
                need(a, 4, "block <x> <y> <z>");
                Block block = block(a, 1);
                server.run(() -> showBlock(block));
            }
            case "use" -> {
                need(a, 4, "use <x> <y> <z>");
                Player player = player();
                Block block = block(a, 1);
                pace(player);
                server.rightClick(player, block);
                lastClicks.put(player, System.currentTimeMillis());
                if (block.equals(server.openSignEditor(player))) {
                    System.out.println("[" + player.getName() + "] sign editor opened (write it with: sign "
                            + a[1] + " " + a[2] + " " + a[3] + " <lines>)");
                }
            }
            case "break" -> {
                need(a, 4, "break <x> <y> <z>");
                Block block = block(a, 1);
                boolean broken = !server.breakBlock(player(), block).isCancelled();
                System.out.println(broken ? "Broken." : "The break was cancelled.");
            }
            case "explode" -> {
                need(a, 4, "explode <x> <y> <z> [radius] [block]");
                Location center = block(a, 1).getLocation();
                int radius = a.length > 4 ? number(a[4]) : 2;
                List<Block> broken = server.explode(center, radius, !(a.length > 5 && a[5].equalsIgnoreCase("block")));
                System.out.println("Blocks broken: " + broken.size());
            }
            case "chunk" -> {
                need(a, 3, "chunk <cx> <cz> [unload]");
                if (a.length > 3 && a[3].equalsIgnoreCase("unload")) {
                    server.unloadChunk(server.world(), number(a[1]), number(a[2]));
                } else {
                    server.loadChunk(server.world(), number(a[1]), number(a[2]));
                }
            }
            case "wait" -> {
                need(a, 2, "wait <ticks>  (20 ticks = 1 second)");
                server.tick(number(a[1]));
            }
            case "region" -> {
                if (a.length == 4) {
                    WorldGuardPlugin.setFlagState(a[1], a[2], allowDeny(a[3]));
                } else {
                    need(a, 8, "region <id> <x1> <y1> <z1> <x2> <y2> <z2> [<flag> allow|deny]");
                    WorldGuardPlugin.defineRegion(a[1], server.world().getName(), number(a[2]), number(a[3]),
                            number(a[4]), number(a[5]), number(a[6]), number(a[7]));
                    if (a.length > 8) {
                        need(a, 10, "region <id> <x1> <y1> <z1> <x2> <y2> <z2> [<flag> allow|deny]");
                        WorldGuardPlugin.setFlagState(a[1], a[8], allowDeny(a[9]));
                    }
                }
            }
            case "ahsale" -> {
                need(a, 3, "ahsale <MATERIAL> <price> [days ago]");
                if (!(Bukkit.getPluginManager().getPlugin("AuctionHouse") instanceof AuctionHousePlugin ah)) {
                    throw new Usage("ahsale needs the AuctionHouse stand-in on the command line");
                }
                long daysAgo = a.length > 3 ? number(a[3]) : 0;
                ah.getStorage().recordSale(material(a[1]).name(), decimal(a[2]),
                        System.currentTimeMillis() - daysAgo * 86_400_000L);
            }
            case "papi" -> {
                need(a, 2, "papi <text with %placeholders%>");
                Player player = player();
                System.out.println(server.call(() -> PlaceholderAPI.setPlaceholders(player, rest.strip())));
            }
            default -> throw new Usage("unknown line '" + a[0] + "'; type help");
        }
    }

    // ---------------------------------------------------------------- showing what a player sees

    private void showWindow() {
        Player player = player();
        InventoryView view = player.getOpenInventory();
        if (!((StandinPlayer) player).windowOpen()) {
            System.out.println("[" + player.getName() + "] no window open");
            return;
        }
        Inventory top = view.getTopInventory();
        System.out.println("[" + player.getName() + "] window: " + plain(view.title()) + " (" + top.getSize() + " slots)");
        // Unnamed decoration is listed on one line so the buttons stand out
        StringBuilder blank = new StringBuilder();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.isEmpty()) {
                continue;
            }
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName() && plain(meta.displayName()).isBlank() && !meta.hasLore()) {
                blank.append(' ').append(slot);
            } else {
                System.out.println("  " + slot + ": " + describe(item));
            }
        }
        if (!blank.isEmpty()) {
            System.out.println("  blank:" + blank);
        }
        if (!view.getCursor().isEmpty()) {
            System.out.println("  cursor: " + describe(view.getCursor()));
        }
    }

    /** Each stack with its raw slot in the open window, the number a click on it takes. */
    private void showInventory() {
        Player player = player();
        InventoryView view = player.getOpenInventory();
        System.out.println("[" + player.getName() + "] inventory (held slot " + player.getInventory().getHeldItemSlot() + "):");
        for (int raw = view.getTopInventory().getSize(); raw < view.countSlots(); raw++) {
            ItemStack item = view.getItem(raw);
            if (item != null && !item.isEmpty()) {
                System.out.println("  slot " + view.convertSlot(raw) + " (raw " + raw + "): " + describe(item));
            }
        }
    }

    private void showBlock(Block block) {
        StringBuilder out = new StringBuilder(block.getType().name());
        if (block.getBlockData() instanceof Directional directional) {
            out.append(" facing ").append(directional.getFacing().name().toLowerCase(Locale.ROOT));
        }
        System.out.println(out);
        BlockState state = block.getState();
        if (state instanceof Sign sign) {
            for (Component signLine : sign.lines()) {
                System.out.println("  | " + plain(signLine));
            }
        } else if (state instanceof Container container) {
            Inventory inventory = container.getInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && !item.isEmpty()) {
                    System.out.println("  " + slot + ": " + describe(item));
                }
            }
        }
    }

    /** Prints the window each player now sees when it changed during the line. */
    private void reportWindows() {
        for (Player player : players.values()) {
            String title = server.call(() -> ((StandinPlayer) player).windowOpen()
                    ? plain(player.getOpenInventory().title()) : null);
            String before = shownWindows.put(player, title);
            if (title != null && !title.equals(before)) {
                System.out.println("[" + player.getName() + "] opened: " + title + "  (gui shows it)");
            } else if (title == null && before != null) {
                System.out.println("[" + player.getName() + "] window closed");
            }
        }
    }

    /** The shop ignores a player's clicks and block uses less than 200 ms of real time apart; a person is slower. */
    private void pace(Player player) {
        long wait = lastClicks.getOrDefault(player, 0L) + CLICK_GAP_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            out.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            for (Component lore : meta.lore()) {
                out.append("\n      ").append(plain(lore));
            }
        }
        return out.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---------------------------------------------------------------- reading the words of a line

    private CommandSender actor() {
        if (actor == null) {
            throw new Usage("no one acts yet: join <name> [op], or as <name>|console");
        }
        return actor;
    }

    private Player player() {
        if (!(actor() instanceof Player player)) {
            throw new Usage("the console cannot do that: as <name>");
        }
        return player;
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new Usage("no player " + name + " has joined: join " + name + " [op]");
        }
        return player;
    }

    private Economy economy() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            throw new Usage("bal needs Vault (started with --no-vault?)");
        }
        return registration.getProvider();
    }

    private Block block(String[] a, int from) {
        need(a, from + 3, "<x> <y> <z>");
        return server.world().getBlockAt(number(a[from]), number(a[from + 1]), number(a[from + 2]));
    }

    private static void need(String[] a, int words, String usage) {
        if (a.length < words) {
            throw new Usage(usage);
        }
    }

    private static int number(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException ex) {
            throw new Usage("'" + word + "' is not a whole number");
        }
    }

    private static double decimal(String word) {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException ex) {
            throw new Usage("'" + word + "' is not a number");
        }
    }

    private static Material material(String word) {
        return parse(Material.class, word, "'" + word + "' is not a material (e.g. DIAMOND, OAK_WALL_SIGN)");
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String word, String usage) {
        try {
            return Enum.valueOf(type, word.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ex) {
            throw new Usage(usage);
        }
    }

    private static boolean onOff(String word, String usage) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new Usage(usage);
        };
    }

    private static boolean allowDeny(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "allow" -> true;
            case "deny" -> false;
            default -> throw new Usage("region <id> <flag> allow|deny");
        };
    }
}
