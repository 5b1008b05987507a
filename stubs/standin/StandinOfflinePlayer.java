/** Stand-in server: a player known by UUID who is not online (or a handle to one who is). */
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinServer server;
    private final UUID uuid;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        Player player = getPlayer();
        return player != null ? player.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.knownName(uuid) != null;
    }

    @Override
    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(uuid, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandinOfflinePlayer{" + name + "," + uuid + "}";
    }
}
