/** Stand-in server: the in-memory server and the harness that drives it. */
package standin;

import java.io.File;
import java.io.InputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerOpenSignEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.inventory.StandinInventory;

/**
 * One real main thread runs ticks, sync tasks and every harness action; game time only moves when
 * the harness ticks. After an action the server settles (see {@link #settle()}).
 */
public final class StandinServer implements Server {

    /** settle() runs ticks while a one-shot task is due within this many ticks. */
    private static final int SETTLE_WINDOW = 10;
    private static final int SETTLE_LIMIT = 400;
    private static final long ASYNC_WAIT_MS = 30_000;
    private static final Runnable STOP = () -> { };
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** The entity that explodes in {@link #explode}. */
    private static final class Explosive extends StandinEntity {
        Explosive(StandinServer server, Location location) {
            super(server, UUID.randomUUID(), location);
        }

        @Override
        public String getName() {
            return "Primed TNT";
        }
    }

    private final File serverDir;
    private final File pluginsDir;
    private final Logger logger;
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
    private final Thread mainThread;
    private final ExecutorService chatExecutor;
    private final StandinScheduler scheduler;
    private final StandinPluginManager pluginManager;
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsole console;
    private final Map<String, StandinWorld> worlds = new ConcurrentHashMap<>();
    private final List<StandinWorld> worldOrder = new CopyOnWriteArrayList<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();
    private final Set<Plugin> enableAttempted = new HashSet<>();
    private volatile BiConsumer<Player, String> messageListener;
    private volatile boolean running = true;
    private long currentTick;

    private StandinServer(File serverDir) {
        this.serverDir = serverDir;
        this.pluginsDir = new File(serverDir, "plugins");
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                record(record);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        this.mainThread = new Thread(this::mainLoop, "Server thread");
        mainThread.setDaemon(true);
        this.chatExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Async Chat Thread - #0");
            thread.setDaemon(true);
            return thread;
        });
        this.scheduler = new StandinScheduler(this);
        this.pluginManager = new StandinPluginManager(this);
        this.console = new StandinConsole(this);
    }

    // ---------------------------------------------------------------- harness: lifecycle

    /** Starts a server with the world "world"; plugins get their folders under serverDir/plugins. */
    public static StandinServer start(File serverDir) {
        StandinServer server = new StandinServer(serverDir);
        server.pluginsDir.mkdirs();
        Bukkit.setServer(server);
        server.mainThread.start();
        server.run(() -> {
            StandinWorld world = server.addWorld("world");
            Location spawn = world.getSpawnLocation();
            world.chunk(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4).markLoaded();
            server.logger.info("Starting stand-in server " + server.getVersion());
        });
        return server;
    }

    /** Reads a plugin.yml, instantiates its main class and runs onLoad. */
    public Plugin loadPlugin(InputStream pluginYml) {
        try {
            return loadPlugin(new PluginDescriptionFile(pluginYml));
        } catch (InvalidDescriptionException ex) {
            throw new IllegalArgumentException("Invalid plugin.yml", ex);
        }
    }

    /** As loadPlugin(InputStream), for a description built in code. */
    public Plugin loadPlugin(PluginDescriptionFile description) {
        return call(() -> {
            Plugin plugin;
            try {
                plugin = pluginManager.loader().loadPlugin(description, new File(pluginsDir, description.getName()));
            } catch (InvalidPluginException ex) {
                throw new IllegalArgumentException("Could not load plugin " + description.getFullName(), ex);
            }
            pluginManager.add(plugin);
            plugin.getLogger().info("Loading " + description.getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, ex.getMessage() + " initializing " + description.getFullName()
                        + " (Is it up to date?)", ex);
            }
            return plugin;
        });
    }

    /**
     * Enables every loaded plugin not yet enabled, each after the plugins it depends or soft-depends
     * on. A plugin whose hard dependency is missing is not enabled, as on a real server.
     */
    public void enablePlugins() {
        run(() -> {
            List<Plugin> pending = new ArrayList<>();
            for (Plugin plugin : pluginManager.getPlugins()) {
                if (!enableAttempted.contains(plugin)) {
                    pending.add(plugin);
                }
            }
            while (!pending.isEmpty()) {
                boolean progress = false;
                for (Plugin plugin : new ArrayList<>(pending)) {
                    List<String> missing = new ArrayList<>();
                    for (String dep : plugin.getDescription().getDepend()) {
                        if (pluginManager.getPlugin(dep) == null) {
                            missing.add(dep);
                        }
                    }
                    // Hard dependencies are checked only here, after onLoad has already run for
                    // the plugin; a real server checks them before loading the plugin, so onLoad
                    // never runs for a plugin whose dependency is missing.
                    if (!missing.isEmpty()) {
                        logger.severe("Could not load '" + plugin.getName() + "': Unknown/missing dependency plugins: "
                                + missing + ". Please download and install these plugins to run '"
                                + plugin.getName() + "'.");
                        pending.remove(plugin);
                        enableAttempted.add(plugin);
                        progress = true;
                        continue;
                    }
                    if (!waitsFor(plugin, pending)) {
                        pending.remove(plugin);
                        enableAttempted.add(plugin);
                        pluginManager.enablePlugin(plugin);
                        progress = true;
                    }
                }
                // When no pending plugin can go, the first one is enabled anyway, whatever it
                // still waits for; a real server breaks a soft-depend cycle this way but refuses
                // to load plugins caught in a cycle of hard dependencies.
                if (!progress) {
                    Plugin plugin = pending.remove(0);
                    logger.warning("Circular dependency involving " + plugin.getName() + "; enabling it first");
                    enableAttempted.add(plugin);
                    pluginManager.enablePlugin(plugin);
                }
            }
        });
        settle();
    }

    private boolean waitsFor(Plugin plugin, List<Plugin> pending) {
        List<String> deps = new ArrayList<>(plugin.getDescription().getDepend());
        deps.addAll(plugin.getDescription().getSoftDepend());
        for (String dep : deps) {
            Plugin other = pluginManager.getPlugin(dep);
            if (other != null && other != plugin && pending.contains(other)) {
                return true;
            }
        }
        return false;
    }

    /** Disables the plugins (last loaded first), then stops the pools and the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        run(() -> {
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            for (StandinPlayer player : online) {
                player.setOnline(false);
                ((StandinWorld) player.getWorld()).removeEntity(player);
            }
            online.clear();
            for (StandinWorld world : worldOrder) {
                StandinWorldStore.save(world, new File(serverDir, "worlds"));
            }
        });
        running = false;
        scheduler.shutdown();
        chatExecutor.shutdownNow();
        mainQueue.add(STOP);
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- harness: main thread and time

    private void mainLoop() {
        while (true) {
            Runnable task;
            try {
                task = mainQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) {
                return;
            }
            try {
                task.run();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Exception on the main thread", ex);
            }
        }
    }

    /** Runs the task on the main thread and waits for its result; its exception is rethrown. */
    public <T> T call(Callable<T> task) {
        if (isPrimaryThread()) {
            try {
                return task.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (!running || !mainThread.isAlive()) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<T> future = new FutureTask<>(task);
        mainQueue.add(future);
        try {
            return future.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    public void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the task now on the main thread, or at the next tick when asked from another thread. */
    void onMainThread(Runnable task) {
        if (isPrimaryThread()) {
            task.run();
        } else {
            nextTick.add(task);
        }
    }

    /** Windows showing a removed chest's inventory close at the next tick. */
    void closeViewersLater(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        nextTick.add(() -> {
            for (Object viewer : inventory.getViewers()) {
                if (viewer instanceof StandinPlayer player) {
                    player.closeIfViewing(inventory);
                }
            }
        });
    }

    private void tickOnce() {
        currentTick++;
        Runnable task;
        while ((task = nextTick.poll()) != null) {
            try {
                task.run();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Exception while ticking", ex);
            }
        }
        scheduler.heartbeat(currentTick);
    }

    /** Advances game time tick by tick (20 a second), letting async work finish between ticks. */
    public void tick(long ticks) {
        boolean main = isPrimaryThread();
        for (long i = 0; i < ticks; i++) {
            if (!main && !scheduler.awaitAsyncIdle(ASYNC_WAIT_MS)) {
                logger.warning("Async tasks still running after " + ASYNC_WAIT_MS + " ms");
            }
            run(this::tickOnce);
        }
        settle();
    }

    /**
     * Runs ticks while async work is running or a one-shot task is due within the next few ticks
     * (repeating tasks and later tasks wait for tick()); bounded.
     */
    public void settle() {
        boolean main = isPrimaryThread();
        for (int i = 0; i < SETTLE_LIMIT; i++) {
            if (!main && !scheduler.awaitAsyncIdle(ASYNC_WAIT_MS)) {
                logger.warning("Async tasks still running after " + ASYNC_WAIT_MS + " ms");
            }
            if (nextTick.isEmpty() && !scheduler.hasOneShotDueWithin(SETTLE_WINDOW)
                    && (main || scheduler.asyncIdle())) {
                return;
            }
            run(this::tickOnce);
        }
        logger.warning("Still busy after settling for " + SETTLE_LIMIT + " ticks");
    }

    /** Ticks run so far. */
    public long currentTick() {
        return call(() -> currentTick);
    }

    // ---------------------------------------------------------------- harness: players

    /** A player joins at the spawn of "world"; op or not. */
    public Player join(String name, boolean op) {
        Player joined = call(() -> {
            if (getPlayerExact(name) != null) {
                throw new IllegalStateException(name + " is already online");
            }
            StandinWorld world = worldOrder.get(0);
            Location spawn = world.getSpawnLocation();
            StandinPlayer player = new StandinPlayer(this, name, spawn);
            knownNames.put(player.getUniqueId(), name);
            setOp(player.getUniqueId(), op);
            online.add(player);
            world.addEntity(player);
            world.chunk(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4).load();
            // The join message here is literal text; the real server builds it as a translatable
            // component, so a handler that inspects the message's content sees a different kind of
            // component.
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(name + " joined the game", NamedTextColor.YELLOW));
            pluginManager.callEvent(event);
            if (event.joinMessage() != null) {
                logger.info(plain(event.joinMessage()));
            }
            return player;
        });
        settle();
        return joined;
    }

    /** The player leaves: the open window closes, then PlayerQuitEvent fires. */
    public void quit(Player player) {
        run(() -> {
            StandinPlayer p = (StandinPlayer) player;
            if (!p.isOnline()) {
                return;
            }
            p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
            // As with joining, the quit message is literal text here rather than the translatable
            // component the real server uses.
            PlayerQuitEvent event = new PlayerQuitEvent(p,
                    Component.text(p.getName() + " left the game", NamedTextColor.YELLOW),
                    PlayerQuitEvent.QuitReason.DISCONNECTED);
            pluginManager.callEvent(event);
            if (event.quitMessage() != null) {
                logger.info(plain(event.quitMessage()));
            }
            online.remove(p);
            ((StandinWorld) p.getWorld()).removeEntity(p);
            p.setOnline(false);
        });
        settle();
    }

    /** The plain text of every message the player received, oldest first. */
    public List<String> messages(Player player) {
        return List.copyOf(((StandinPlayer) player).messages());
    }

    public void clearMessages(Player player) {
        ((StandinPlayer) player).messages().clear();
    }

    /** The names of the sounds played to the player, oldest first. */
    public List<String> sounds(Player player) {
        return List.copyOf(((StandinPlayer) player).sounds());
    }

    /** The plain text of every message sent to the console. */
    public List<String> consoleMessages() {
        return List.copyOf(console.messages());
    }

    /** Every log line ("LEVEL: message"), oldest first. */
    public List<String> logs() {
        return List.copyOf(logs);
    }

    /** The exceptions logged so far (from handlers, tasks, commands, plugins). */
    public List<Throwable> errors() {
        return List.copyOf(errors);
    }

    /** Called with each message a player receives (the console prints them). */
    public void onMessage(BiConsumer<Player, String> listener) {
        messageListener = listener;
    }

    public void setGameMode(Player player, GameMode mode) {
        run(() -> player.setGameMode(mode));
    }

    public void setSneaking(Player player, boolean sneaking) {
        run(() -> player.setSneaking(sneaking));
    }

    public void setOp(Player player, boolean op) {
        run(() -> player.setOp(op));
    }

    /** Grants the node (and its children) to the player, as a permissions plugin would. */
    public void grant(Player player, String node) {
        grant(player, node, true);
    }

    /** Sets the node to the value for the player; false denies it even when its default allows. */
    public void grant(Player player, String node, boolean value) {
        grants.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .put(node.toLowerCase(Locale.ENGLISH), value);
    }

    public void revoke(Player player, String node) {
        Map<String, Boolean> nodes = grants.get(player.getUniqueId());
        if (nodes != null) {
            nodes.remove(node.toLowerCase(Locale.ENGLISH));
        }
    }

    /** What getTargetBlockExact returns from now on (null: nothing); no distance is checked. */
    public void lookAt(Player player, Block block) {
        ((StandinPlayer) player).setTarget(block);
    }

    /** Adds the items to the player's inventory; returns what did not fit. */
    public Map<Integer, ItemStack> give(Player player, ItemStack... items) {
        return call(() -> player.getInventory().addItem(items));
    }

    public void teleport(Player player, Location location) {
        run(() -> {
            player.teleport(location);
            location.getWorld().getChunkAt(location);
        });
        settle();
    }

    /** The sign whose editor is open for the player (opened by a right-click), or null. */
    public Block openSignEditor(Player player) {
        return ((StandinPlayer) player).signEditor();
    }

    // ---------------------------------------------------------------- harness: commands and chat

    public boolean command(Player player, String line) {
        return command((CommandSender) player, line);
    }

    /**
     * Runs a command line (with or without the leading '/'). An unknown command answers as the real
     * server does; an exception in the command is logged and reported to the sender.
     */
    public boolean command(CommandSender sender, String line) {
        boolean result = call(() -> {
            String commandLine = line.startsWith("/") ? line.substring(1) : line;
            try {
                return dispatchCommand(sender, commandLine);
            } catch (CommandException ex) {
                sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex);
                return false;
            }
        });
        settle();
        return result;
    }

    /** Completions for a partial command line: labels before the first space, else arguments. */
    public List<String> tabComplete(Player player, String partialLine) {
        List<String> result = call(() -> {
            String line = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
            int space = line.indexOf(' ');
            if (space < 0) {
                String prefix = line.toLowerCase(Locale.ENGLISH);
                List<String> labels = new ArrayList<>();
                for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                    if (entry.getKey().startsWith(prefix) && !entry.getKey().contains(":")
                            && entry.getValue().testPermissionSilent(player)) {
                        labels.add("/" + entry.getKey());
                    }
                }
                Collections.sort(labels);
                return labels;
            }
            String label = line.substring(0, space).toLowerCase(Locale.ENGLISH);
            Command command = knownCommands.get(label);
            if (command == null || !command.testPermissionSilent(player)) {
                return List.<String>of();
            }
            String[] args = line.substring(space + 1).split(" ", -1);
            try {
                List<String> completions = command.tabComplete(player, label, args);
                return completions == null ? List.<String>of() : completions;
            } catch (CommandException ex) {
                logger.log(Level.SEVERE, "Exception when " + player.getName() + " attempted to tab complete "
                        + partialLine, ex);
                return List.<String>of();
            }
        });
        settle();
        return result;
    }

    /** The player chats: AsyncChatEvent fires off the main thread, as on Paper. */
    public void chat(Player player, String message) {
        try {
            chatExecutor.submit(() -> fireChat((StandinPlayer) player, message)).get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        settle();
    }

    /** Fires the chat event on the calling thread; unless cancelled, viewers get "<name> message". */
    void fireChat(StandinPlayer player, String message) {
        Set<Audience> viewers = new LinkedHashSet<>(online);
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(!isPrimaryThread(), player, viewers, Component.text(message));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            Component line = Component.text("<" + player.getName() + "> ").append(event.message());
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(line);
            }
        }
    }

    // ---------------------------------------------------------------- harness: inventory windows

    /**
     * A click in the player's open window. Unless the event is denied, the default action follows
     * (pick up, place, swap, shift-click move, double-click collect, drop).
     */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType click) {
        InventoryClickEvent event = call(() -> doClick((StandinPlayer) player, rawSlot, click));
        settle();
        return event;
    }

    /** Drags the cursor stack over the raw slots (right: one each; left: shared evenly). */
    public InventoryDragEvent drag(Player player, boolean right, int... rawSlots) {
        InventoryDragEvent event = call(() -> doDrag((StandinPlayer) player, right, rawSlots));
        settle();
        return event;
    }

    private InventoryClickEvent doClick(StandinPlayer player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        boolean outside = rawSlot == InventoryView.OUTSIDE;
        if (!outside && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("Raw slot " + rawSlot + " is not in the open window (0-"
                    + (view.countSlots() - 1) + ")");
        }
        SlotType type = outside ? SlotType.OUTSIDE : slotType(view, rawSlot);
        InventoryAction action = action(click, outside ? null : view.getItem(rawSlot), view.getCursor(), outside);
        InventoryClickEvent event = new InventoryClickEvent(view, type, rawSlot, click, action);
        pluginManager.callEvent(event);
        if (event.getResult() != Event.Result.DENY && player.getOpenInventory() == view) {
            perform(player, view, rawSlot, click);
        }
        return event;
    }

    private static SlotType slotType(InventoryView view, int rawSlot) {
        if (rawSlot < view.getTopInventory().getSize()) {
            return SlotType.CONTAINER;
        }
        return view.convertSlot(rawSlot) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    private static InventoryAction action(ClickType click, ItemStack current, ItemStack cursor, boolean outside) {
        boolean hasCurrent = current != null && !current.isEmpty();
        boolean hasCursor = cursor != null && !cursor.isEmpty();
        if (outside) {
            if (!hasCursor) {
                return InventoryAction.NOTHING;
            }
            return click == ClickType.LEFT ? InventoryAction.DROP_ALL_CURSOR
                    : click == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.NOTHING;
        }
        return switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT -> hasCurrent ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                    : InventoryAction.NOTHING;
            case DOUBLE_CLICK -> hasCursor ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            case DROP -> hasCurrent ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            case CONTROL_DROP -> hasCurrent ? InventoryAction.DROP_ALL_SLOT : InventoryAction.NOTHING;
            case LEFT -> {
                if (!hasCurrent) {
                    yield hasCursor ? InventoryAction.PLACE_ALL : InventoryAction.NOTHING;
                }
                if (!hasCursor) {
                    yield InventoryAction.PICKUP_ALL;
                }
                if (current.isSimilar(cursor)) {
                    int space = current.getMaxStackSize() - current.getAmount();
                    yield space <= 0 ? InventoryAction.NOTHING
                            : cursor.getAmount() <= space ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
                }
                yield InventoryAction.SWAP_WITH_CURSOR;
            }
            case RIGHT -> {
                if (!hasCurrent) {
                    yield hasCursor ? InventoryAction.PLACE_ONE : InventoryAction.NOTHING;
                }
                if (!hasCursor) {
                    yield InventoryAction.PICKUP_HALF;
                }
                if (current.isSimilar(cursor)) {
                    yield current.getAmount() < current.getMaxStackSize() ? InventoryAction.PLACE_ONE
                            : InventoryAction.NOTHING;
                }
                yield InventoryAction.SWAP_WITH_CURSOR;
            }
            // Number keys, the middle click and any other click type give UNKNOWN here, and
            // perform then does nothing; on a real server a number key, for example, swaps the
            // slot with a hotbar slot.
            default -> InventoryAction.UNKNOWN;
        };
    }

    /** The default action, worked out again from the slots as the handlers left them. */
    private void perform(StandinPlayer player, InventoryView view, int raw, ClickType click) {
        boolean outside = raw == InventoryView.OUTSIDE;
        ItemStack current = outside ? null : view.getItem(raw);
        ItemStack cursor = view.getCursor();
        switch (action(click, current, cursor, outside)) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                view.setCursor(withAmount(current, take));
                view.setItem(raw, withAmount(current, current.getAmount() - take));
            }
            case PLACE_ALL -> {
                view.setItem(raw, current == null || current.isEmpty() ? cursor
                        : withAmount(current, current.getAmount() + cursor.getAmount()));
                view.setCursor(null);
            }
            case PLACE_SOME -> {
                int space = current.getMaxStackSize() - current.getAmount();
                view.setItem(raw, withAmount(current, current.getMaxStackSize()));
                view.setCursor(withAmount(cursor, cursor.getAmount() - space));
            }
            case PLACE_ONE -> {
                view.setItem(raw, current == null || current.isEmpty() ? withAmount(cursor, 1)
                        : withAmount(current, current.getAmount() + 1));
                view.setCursor(withAmount(cursor, cursor.getAmount() - 1));
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor.clone();
                view.setCursor(current);
                view.setItem(raw, held);
            }
            case DROP_ALL_CURSOR -> {
                drop(player, cursor);
                view.setCursor(null);
            }
            case DROP_ONE_CURSOR -> {
                drop(player, withAmount(cursor, 1));
                view.setCursor(withAmount(cursor, cursor.getAmount() - 1));
            }
            case DROP_ALL_SLOT -> {
                drop(player, current);
                view.setItem(raw, null);
            }
            case DROP_ONE_SLOT -> {
                drop(player, withAmount(current, 1));
                view.setItem(raw, withAmount(current, current.getAmount() - 1));
            }
            case MOVE_TO_OTHER_INVENTORY -> moveToOther(player, view, raw, current);
            case COLLECT_TO_CURSOR -> collectToCursor(view, cursor);
            default -> {
                // no default action
            }
        }
    }

    /**
     * Shift-click: from the top into the player's inventory (hotbar from its end first, then the
     * main slots from their end), from the player's inventory into the top; without a window,
     * between the hotbar and the main slots.
     */
    private static void moveToOther(StandinPlayer player, InventoryView view, int raw, ItemStack current) {
        Inventory clicked = view.getInventory(raw);
        Inventory top = view.getTopInventory();
        Inventory bottom = view.getBottomInventory();
        int[] order;
        Inventory target;
        if (!player.windowOpen()) {
            if (clicked != bottom) {
                return;
            }
            target = bottom;
            order = view.convertSlot(raw) < 9 ? range(9, 36, false) : range(0, 9, false);
        } else if (clicked == top) {
            target = bottom;
            int[] hotbar = range(0, 9, true);
            int[] main = range(9, 36, true);
            order = new int[hotbar.length + main.length];
            System.arraycopy(hotbar, 0, order, 0, hotbar.length);
            System.arraycopy(main, 0, order, hotbar.length, main.length);
        } else {
            target = top;
            order = range(0, top.getSize(), false);
        }
        int left = fill(target, order, current.clone());
        view.setItem(raw, withAmount(current, left));
    }

    private static int[] range(int from, int to, boolean reverse) {
        int[] slots = new int[to - from];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = reverse ? to - 1 - i : from + i;
        }
        return slots;
    }

    /** Merges into similar stacks, then fills empty slots, in the given order; returns what is left. */
    private static int fill(Inventory target, int[] order, ItemStack stack) {
        int left = stack.getAmount();
        int max = stack.getMaxStackSize();
        for (int slot : order) {
            ItemStack there = target.getItem(slot);
            if (left > 0 && there != null && there.isSimilar(stack) && there.getAmount() < max) {
                int add = Math.min(left, max - there.getAmount());
                target.setItem(slot, withAmount(there, there.getAmount() + add));
                left -= add;
            }
        }
        for (int slot : order) {
            if (left > 0 && target.getItem(slot) == null) {
                int add = Math.min(left, max);
                target.setItem(slot, withAmount(stack, add));
                left -= add;
            }
        }
        return left;
    }

    /** Double-click: similar stacks of the window (not-full ones first) gather on the cursor. */
    private static void collectToCursor(InventoryView view, ItemStack cursor) {
        int max = cursor.getMaxStackSize();
        int amount = cursor.getAmount();
        for (int pass = 0; pass < 2 && amount < max; pass++) {
            for (int raw = 0; raw < view.countSlots() && amount < max; raw++) {
                ItemStack stack = view.getItem(raw);
                if (stack == null || stack.isEmpty() || !stack.isSimilar(cursor)
                        || (pass == 0 && stack.getAmount() >= stack.getMaxStackSize())) {
                    continue;
                }
                int take = Math.min(max - amount, stack.getAmount());
                amount += take;
                view.setItem(raw, withAmount(stack, stack.getAmount() - take));
            }
        }
        view.setCursor(withAmount(cursor, amount));
    }

    private InventoryDragEvent doDrag(StandinPlayer player, boolean right, int[] rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        if (cursor.isEmpty()) {
            throw new IllegalStateException(player.getName() + " has nothing on the cursor to drag");
        }
        List<Integer> slots = new ArrayList<>();
        for (int raw : rawSlots) {
            if (raw < 0 || raw >= view.countSlots()) {
                throw new IllegalArgumentException("Raw slot " + raw + " is not in the open window");
            }
            ItemStack there = view.getItem(raw);
            if (there == null || there.isSimilar(cursor) && there.getAmount() < there.getMaxStackSize()) {
                slots.add(raw);
            }
        }
        int per = right ? 1 : Math.max(1, cursor.getAmount() / Math.max(1, slots.size()));
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int used = 0;
        for (int raw : slots) {
            ItemStack there = view.getItem(raw);
            int base = there == null ? 0 : there.getAmount();
            int add = Math.min(per, Math.min(cursor.getAmount() - used, cursor.getMaxStackSize() - base));
            if (add > 0) {
                newItems.put(raw, withAmount(cursor, base + add));
                used += add;
            }
        }
        ItemStack newCursor = cursor.getAmount() > used ? withAmount(cursor, cursor.getAmount() - used) : null;
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), right, newItems);
        pluginManager.callEvent(event);
        if (event.getResult() != Event.Result.DENY) {
            for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
                view.setItem(entry.getKey(), entry.getValue());
            }
            view.setCursor(event.getCursor());
        }
        return event;
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    private static void drop(StandinPlayer player, ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            player.getWorld().dropItem(player.getLocation(), stack);
        }
    }

    // ---------------------------------------------------------------- harness: the world

    /** The world "world". */
    public World world() {
        return worldOrder.get(0);
    }

    public World createWorld(String name) {
        return call(() -> addWorld(name));
    }

    private StandinWorld addWorld(String name) {
        StandinWorld world = new StandinWorld(this, name);
        if (worlds.putIfAbsent(name, world) != null) {
            throw new IllegalArgumentException("World " + name + " already exists");
        }
        worldOrder.add(world);
        StandinWorldStore.load(world, new File(serverDir, "worlds"));
        return world;
    }

    /** Places a block (loading its chunk), without events; chests beside each other join. */
    public Block setBlock(World world, int x, int y, int z, Material type) {
        return setBlock(world, x, y, z, type, null);
    }

    /** As setBlock, with the facing of a wall sign (away from the block it hangs on). */
    public Block setBlock(World world, int x, int y, int z, Material type, BlockFace facing) {
        Block block = call(() -> {
            StandinWorld w = (StandinWorld) world;
            w.touch(x >> 4, z >> 4);
            w.setType(x, y, z, type);
            if (facing != null) {
                w.setFacing(x, y, z, facing);
            }
            return w.getBlockAt(x, y, z);
        });
        settle();
        return block;
    }

    /** The player finishes editing the sign's front: SignChangeEvent, then the lines unless cancelled. */
    public SignChangeEvent writeSign(Player player, Block block, String... lines) {
        if (lines.length > 4) {
            throw new IllegalArgumentException("A sign has 4 lines");
        }
        SignChangeEvent event = call(() -> {
            if (!(block.getState() instanceof Sign)) {
                throw new IllegalArgumentException(block + " is not a sign");
            }
            ((StandinPlayer) player).setSignEditor(null);
            List<Component> components = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                components.add(i < lines.length && lines[i] != null ? Component.text(lines[i]) : Component.empty());
            }
            SignChangeEvent change = new SignChangeEvent(block, player, components, Side.FRONT);
            pluginManager.callEvent(change);
            if (!change.isCancelled() && block.getState() instanceof Sign sign) {
                SignSide side = sign.getSide(Side.FRONT);
                for (int i = 0; i < 4; i++) {
                    side.line(i, change.line(i));
                }
                sign.update();
            }
            return change;
        });
        settle();
        return event;
    }

    /**
     * The player right-clicks the block with what they hold. Unless the block use is denied, a chest
     * opens (not when sneaking with an item) and an unwaxed sign opens its editor.
     */
    public PlayerInteractEvent rightClick(Player player, Block block) {
        PlayerInteractEvent event = call(() -> {
            StandinPlayer p = (StandinPlayer) player;
            ItemStack hand = p.getInventory().getItemInMainHand();
            PlayerInteractEvent interact = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                    hand.isEmpty() ? null : hand, block, BlockFace.UP);
            pluginManager.callEvent(interact);
            if (interact.useInteractedBlock() != Event.Result.DENY && !(p.isSneaking() && !hand.isEmpty())) {
                BlockState state = block.getState();
                if (state instanceof Chest chest) {
                    p.openInventory(chest.getInventory());
                } else if (state instanceof Sign sign && !sign.isWaxed()) {
                    PlayerOpenSignEvent open = new PlayerOpenSignEvent(p, sign, Side.FRONT,
                            PlayerOpenSignEvent.Cause.INTERACT);
                    pluginManager.callEvent(open);
                    if (!open.isCancelled()) {
                        p.setSignEditor(block);
                    }
                }
            }
            return interact;
        });
        settle();
        return event;
    }

    public PlayerInteractEntityEvent rightClick(Player player, Entity entity) {
        PlayerInteractEntityEvent event = call(() -> {
            PlayerInteractEntityEvent interact = new PlayerInteractEntityEvent(player, entity);
            pluginManager.callEvent(interact);
            return interact;
        });
        settle();
        return event;
    }

    /** The player breaks the block: BlockBreakEvent, then (unless cancelled) it breaks, dropping in survival. */
    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = call(() -> {
            BlockBreakEvent breaking = new BlockBreakEvent(block, player);
            pluginManager.callEvent(breaking);
            if (!breaking.isCancelled()) {
                if (breaking.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
                    block.breakNaturally();
                } else {
                    block.setType(Material.AIR);
                }
            }
            return breaking;
        });
        settle();
        return event;
    }

    /**
     * An explosion of the given radius at the location, by an entity (TNT) or by a block. The blocks
     * left in the event's blockList() break; returns them.
     */
    public List<Block> explode(Location center, int radius, boolean byEntity) {
        List<Block> broken = call(() -> {
            World world = center.getWorld();
            List<Block> blocks = new ArrayList<>();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Every non-empty block inside the sphere is taken, whatever it is made
                        // of; a real explosion casts rays that blast-resistant blocks stop, so it
                        // may leave blocks this one would list.
                        if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                            Block block = world.getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy,
                                    center.getBlockZ() + dz);
                            if (!block.isEmpty()) {
                                blocks.add(block);
                            }
                        }
                    }
                }
            }
            float yield = 1.0f / Math.max(1, radius);
            List<Block> list;
            boolean cancelled;
            if (byEntity) {
                EntityExplodeEvent event = new EntityExplodeEvent(new Explosive(this, center), center, blocks, yield);
                pluginManager.callEvent(event);
                list = event.blockList();
                cancelled = event.isCancelled();
            } else {
                BlockExplodeEvent event = new BlockExplodeEvent(world.getBlockAt(center), blocks, yield);
                pluginManager.callEvent(event);
                list = event.blockList();
                cancelled = event.isCancelled();
            }
            if (cancelled) {
                return List.<Block>of();
            }
            for (Block block : list) {
                block.breakNaturally();
            }
            return List.copyOf(list);
        });
        settle();
        return broken;
    }

    /** Loads the chunk; ChunkLoadEvent fires if it was not loaded. */
    public void loadChunk(World world, int cx, int cz) {
        run(() -> ((StandinWorld) world).chunk(cx, cz).load());
        settle();
    }

    public void unloadChunk(World world, int cx, int cz) {
        run(() -> ((StandinWorld) world).chunk(cx, cz).unload());
    }

    public File getServerDir() {
        return serverDir;
    }

    // ---------------------------------------------------------------- internals shared with the stand-in

    StandinPluginManager permissions() {
        return pluginManager;
    }

    boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    void setOp(UUID uuid, boolean value) {
        if (value) {
            ops.add(uuid);
        } else {
            ops.remove(uuid);
        }
    }

    Map<String, Boolean> grantsOf(UUID uuid) {
        Map<String, Boolean> nodes = grants.get(uuid);
        return nodes == null ? Map.of() : Map.copyOf(nodes);
    }

    String knownName(UUID uuid) {
        return knownNames.get(uuid);
    }

    void messageSent(Player player, String text) {
        BiConsumer<Player, String> listener = messageListener;
        if (listener != null) {
            listener.accept(player, text);
        }
    }

    /** Registers commands as label, aliases and "plugin:label"; labels already taken stay as they are. */
    void registerCommands(String pluginName, List<Command> commands) {
        String prefix = pluginName.toLowerCase(Locale.ENGLISH).trim();
        for (Command command : commands) {
            List<String> labels = new ArrayList<>();
            labels.add(command.getName());
            labels.addAll(command.getAliases());
            for (String label : labels) {
                String lower = label.toLowerCase(Locale.ENGLISH).trim();
                knownCommands.put(prefix + ":" + lower, command);
                knownCommands.putIfAbsent(lower, command);
            }
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** As on a real console, records below INFO are not shown. */
    private void record(LogRecord record) {
        if (record.getLevel().intValue() < Level.INFO.intValue()) {
            return;
        }
        String message = record.getMessage();
        if (record.getParameters() != null && message != null && message.contains("{0")) {
            message = java.text.MessageFormat.format(message, record.getParameters());
        }
        logs.add(record.getLevel().getName() + ": " + message);
        System.out.println("[" + LocalTime.now().format(TIME) + " " + record.getLevel().getName() + "]: " + message);
        if (record.getThrown() != null) {
            errors.add(record.getThrown());
            record.getThrown().printStackTrace(System.out);
        }
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public String getName() {
        // A fixed name; a real server gives the name of its own implementation, and the version
        // strings below are fixed the same way rather than read from a build.
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "1.21.4-standin (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    /** Offline mode: a name's UUID is derived from the name. */
    @Override
    public boolean getOnlineMode() {
        // Fixed to false; a real server returns its online-mode setting, which is true by default.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copied at the call, so players who join or leave later don't show in it,
        // unlike the live unmodifiable view a real server returns.
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The exact name, else the online player whose name starts with it (the shortest such). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandinPlayer player : online) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                int d = player.getName().length() - lower.length();
                if (d < delta) {
                    found = player;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandinOfflinePlayer(this, id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new StandinOfflinePlayer(this, StandinPlayer.offlineUuid(name), name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worldOrder);
    }

    @Override
    public World getWorld(String name) {
        // The lookup is exact and case-sensitive; the real server lowercases the name before the
        // lookup, so it finds a world whatever the case of the name.
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        for (StandinWorld world : worldOrder) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = knownCommands.get(name.toLowerCase(Locale.ENGLISH));
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    /** Paper refuses commands off the main thread; an unknown command gets the usual answer. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Command dispatched asynchronously: " + commandLine);
        }
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ENGLISH);
        Command command = knownCommands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + command, ex);
        }
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    @Override
    @Deprecated
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }
}
