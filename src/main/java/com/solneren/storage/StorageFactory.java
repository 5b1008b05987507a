package com.solneren.storage;

import com.solneren.config.ShopConfig;

import java.io.File;
import java.util.logging.Logger;

/**
 * Picks the storage backend from config.yml. The caller runs initialize() on the result.
 */
public final class StorageFactory {

    private StorageFactory() {}

    /**
     * "mysql" builds the pooled MySQL/MariaDB backend, which connects here already, so a wrong host
     * or password throws from this method. Any other type gets SQLite in the plugin's data folder.
     */
    public static StorageProvider create(ShopConfig cfg, File dataFolder, Logger logger) throws Exception {
        String type = cfg.getStorageType();
        if ("mysql".equalsIgnoreCase(type)) {
            // The constructor takes max lifetime before connection timeout, unlike ShopConfig's
            // getter order.
            return new MySQLStorage(logger, cfg.getTablePrefix(),
                    cfg.getMySQLHost(), cfg.getMySQLPort(), cfg.getMySQLDatabase(),
                    cfg.getMySQLUsername(), cfg.getMySQLPassword(),
                    cfg.getPoolMaxSize(), cfg.getPoolMinIdle(),
                    cfg.getPoolMaxLifetime(), cfg.getPoolConnectionTimeout(), cfg.getPoolIdleTimeout());
        }
        if (!"sqlite".equalsIgnoreCase(type)) {
            logger.warning("Unknown storage type '" + type + "', using sqlite.");
            // Keeps the "Storage initialized: ..." line the plugin logs next truthful.
            cfg.forceStorageType("sqlite");
        }
        return new SQLiteStorage(logger, cfg.getTablePrefix(), dataFolder);
    }
}
