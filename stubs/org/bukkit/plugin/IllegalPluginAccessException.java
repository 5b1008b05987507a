/** Stand-in for the Paper server API: a disabled plugin tried to use the server. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
