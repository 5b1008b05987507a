/** Stand-in for the Paper server API: a command failed with an unhandled exception. */
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
