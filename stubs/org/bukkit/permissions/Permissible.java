/** Stand-in for the Paper server API: something that holds permissions. */
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    boolean hasPermission(Permission perm);

    void recalculatePermissions();
}
