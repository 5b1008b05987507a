/** Stand-in server: an online player; chat output and sounds are recorded for the harness. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.inventory.StandinInventory;
import standin.inventory.StandinInventoryView;
import standin.inventory.StandinPlayerInventory;

final class StandinPlayer extends StandinEntity implements Player {

    private final String name;
    private final StandinPlayerInventory inventory;
    private final StandinInventoryView defaultView;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private volatile StandinInventoryView openView;
    private StandinInventoryView closingView;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile boolean online = true;
    private volatile Block target;
    private volatile Block signEditor;
    private volatile ItemStack cursor;

    StandinPlayer(StandinServer server, String name, Location location) {
        super(server, offlineUuid(name), location);
        this.name = name;
        this.inventory = new StandinPlayerInventory(this);
        StandinInventory crafting = new StandinInventory(this, 5, Component.text("Crafting"));
        this.defaultView = new StandinInventoryView(crafting, inventory, this, Component.text("Crafting"));
    }

    /** The UUID an offline-mode server gives a name, so a name keeps its UUID across restarts. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    List<String> messages() {
        return messages;
    }

    List<String> sounds() {
        return sounds;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** Whether a window other than the player's own inventory is open. */
    boolean windowOpen() {
        return openView != null;
    }

    /** The sign whose editor is open (the player has not written it yet), or null. */
    Block signEditor() {
        return signEditor;
    }

    void setSignEditor(Block sign) {
        signEditor = sign;
    }

    void setTarget(Block target) {
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.messageSent(this, text);
    }

    @Override
    @Deprecated
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, unlike Bukkit, where a player on their first join has not played
        // before.
        return true;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), value);
    }

    @Override
    protected Map<String, Boolean> grants() {
        return server.grantsOf(getUniqueId());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player " + name);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandinInventoryView view = openView;
        return view != null ? view : defaultView;
    }

    /** Opens a window; an open one is closed first (its close event fires), unless it is closing. */
    @Override
    public InventoryView openInventory(Inventory top) {
        StandinInventoryView previous = openView;
        if (previous != null && previous != closingView) {
            closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        }
        returnCursor();
        Component title = top instanceof StandinInventory si ? si.title() : Component.text("Inventory");
        // No InventoryOpenEvent fires, so no listener can cancel the opening, unlike Bukkit, which
        // fires that event first.
        StandinInventoryView view = new StandinInventoryView(top, inventory, this, title);
        if (top instanceof StandinInventory si) {
            si.addViewer(this);
        }
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Fires the close event while the window is still open, then gives the cursor stack back. */
    @Override
    public void closeInventory(InventoryCloseEvent.Reason reason) {
        StandinInventoryView view = openView;
        if (view == null || view == closingView) {
            return;
        }
        closingView = view;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view, reason));
        } finally {
            closingView = null;
            if (openView == view) {
                openView = null;
            }
            if (view.getTopInventory() instanceof StandinInventory si) {
                si.removeViewer(this);
            }
            returnCursor();
        }
    }

    /** Closes the window if it shows the inventory, as when its chest is removed. */
    void closeIfViewing(Inventory top) {
        StandinInventoryView view = openView;
        if (view != null && view.getTopInventory() == top) {
            closeInventory(InventoryCloseEvent.Reason.CANT_USE);
        }
    }

    /** A closing window gives the cursor stack back to the inventory (what does not fit drops). */
    private void returnCursor() {
        ItemStack held = cursor;
        if (held != null) {
            cursor = null;
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItem(getLocation(), left);
            }
        }
    }

    /** The stack on the cursor, an air stack when there is none. */
    @Override
    public ItemStack getItemOnCursor() {
        ItemStack held = cursor;
        return held == null || held.isEmpty() ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent fires here, unlike Bukkit, where a listener can cancel the
        // change.
        gameMode = mode;
    }

    @Override
    public Location getEyeLocation() {
        // The eye height stays fixed even while sneaking, unlike Bukkit, where the eye sits lower
        // for a sneaking player.
        return getLocation().add(0, 1.62, 0);
    }

    /** The block the harness said the player looks at, unless it has become air. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block block = target;
        // maxDistance is ignored and nothing is ray-traced, unlike Bukkit; the block the harness
        // set is returned while it is in this world and not air.
        return block == null || block.getWorld() != getWorld() || block.getType().isAir() ? null : block;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are dropped and only the sound's name is recorded, where
        // Bukkit sends the sound to the client.
        sounds.add(sound.name());
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void chat(String msg) {
        server.fireChat(this, msg);
    }

    @Override
    public void updateInventory() {
        // no client to resend to
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OfflinePlayer other) || !getUniqueId().equals(other.getUniqueId())) {
            return false;
        }
        return !(other instanceof StandinPlayer p) || p.getEntityId() == getEntityId();
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }
}
