/** Stand-in server: the console as a command sender; its messages go to the log. */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

final class StandinConsole implements ConsoleCommandSender {

    private final StandinServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        // Each message is also kept in this list, read back through messages(). Bukkit's console
        // sender keeps no such record.
        messages.add(text);
        server.getLogger().info(text);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.permissions().isPermissionSet(true, Map.of(), name);
    }

    @Override
    public boolean hasPermission(String name) {
        return server.permissions().hasPermission(true, Map.of(), name);
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return isPermissionSet(perm.getName()) ? hasPermission(perm.getName()) : perm.getDefault().getValue(true);
    }

    @Override
    public void recalculatePermissions() {
        // computed on each check
    }
}
