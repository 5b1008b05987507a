/*
 * Keeps all data in a single data.db file inside the given folder and opens a new DriverManager
 * connection for each request instead of pooling. initialize creates the folder, loads the driver,
 * switches the file to WAL journaling and then runs base initialization. shutdown only raises a
 * volatile flag that makes later getConnection calls throw, and it leaves already open connections
 * alone.
 */
package com.solneren.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * SQLite storage backend. Uses WAL journal mode.
 */
public class SQLiteStorage extends AbstractSQLStorage {

    private final File dbFile;
    private final String jdbcUrl;
    private volatile boolean shuttingDown;

    public SQLiteStorage(Logger logger, String tablePrefix, File dataFolder) {
        super(logger, tablePrefix);
        this.dbFile = new File(dataFolder, "data.db");
        this.jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
    }

    @Override
    public void initialize() throws Exception {
        if (!dbFile.getParentFile().exists()) {
            dbFile.getParentFile().mkdirs();
        }

        // Force-load the SQLite JDBC driver
        Class.forName("org.sqlite.JDBC");

        // Enable WAL mode
        try (Connection conn = DriverManager.getConnection(jdbcUrl);
             Statement stmt = conn.createStatement()) {
            // WAL mode is stored in the database file, so setting it once here covers later
            // connections.
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA foreign_keys=ON");
        }

        super.initialize();
        logger.info("SQLite storage initialized at " + dbFile.getAbsolutePath());
    }

    @Override
    protected Connection getConnection() throws SQLException {
        // Checked before opening, so no new connection starts after shutdown.
        if (shuttingDown) throw new SQLException("Database is shutting down");
        Connection conn = DriverManager.getConnection(jdbcUrl);
        // Enable foreign key enforcement
        try (Statement stmt = conn.createStatement()) {
            // The foreign-key setting is per connection in SQLite, so it must be repeated on every
            // new connection.
            stmt.execute("PRAGMA foreign_keys=ON");
        }
        return conn;
    }

    @Override
    protected String getAutoIncrementKeyword() {
        return "AUTOINCREMENT";
    }

    @Override
    protected String varcharOrText(int size) {
        return "TEXT"; // SQLite has no VARCHAR enforcement
    }

    @Override
    protected String indexableText(int size) {
        return "TEXT";
    }

    @Override
    protected String bigintType() {
        // SQLite INTEGER holds 64-bit values, which matches BIGINT.
        return "INTEGER";
    }

    @Override
    protected String concatStrings(String a, String b) {
        return a + " || " + b;
    }

    @Override
    protected String castToInt(String numericExpr) {
        // SQLite truncates toward zero, so -2.5 gives -2 here, while MySQL gives -3.
        return "CAST(" + numericExpr + " AS INTEGER)";
    }

    @Override
    public void shutdown() {
        shuttingDown = true;
    }
}
