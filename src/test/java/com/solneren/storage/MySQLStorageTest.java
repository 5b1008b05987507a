package com.solneren.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;

/**
 * The storage rules on MariaDB. The server is read from the system properties mysql.host,
 * mysql.port, mysql.user, mysql.password and mysql.database, else from the environment variables
 * MYSQL_HOST and so on, else this machine's root account and database "test".
 */
class MySQLStorageTest extends AbstractSQLStorageTest {

    static final String HOST = setting("host", "127.0.0.1");
    static final int PORT = Integer.parseInt(setting("port", "3306"));
    static final String USER = setting("user", "root");
    static final String PASSWORD = setting("password", "");
    static final String DATABASE = setting("database", "test");

    private static final String[] TABLES = {"categories", "shop_items", "chest_shops", "chest_shop_transactions",
        "transactions", "dynamic_prices", "player_data", "price_history"};

    private final String prefix = newPrefix();

    @Override
    protected AbstractSQLStorage open() throws Exception {
        MySQLStorage mysql = new MySQLStorage(LOGGER, prefix, HOST, PORT, DATABASE, USER, PASSWORD,
                2, 1, 0, 5000, 0);
        mysql.initialize();
        return mysql;
    }

    @AfterEach
    void dropTables() throws SQLException {
        dropTables(prefix);
    }

    /** A table prefix no other run shares, so runs on one database never meet. */
    static String newPrefix() {
        return "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
    }

    /** Drops the plugin's tables under the prefix, over a connection of its own. */
    static void dropTables(String prefix) throws SQLException {
        try (Connection conn = DriverManager.getConnection(
                "jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
             Statement st = conn.createStatement()) {
            for (String table : TABLES) st.executeUpdate("DROP TABLE IF EXISTS " + prefix + table);
        }
    }

    private static String setting(String name, String fallback) {
        String value = System.getProperty("mysql." + name, System.getenv("MYSQL_" + name.toUpperCase()));
        return value != null ? value : fallback;
    }
}
