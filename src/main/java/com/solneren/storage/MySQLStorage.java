/*
 * Builds a HikariCP connection pool on a MariaDB JDBC URL and supplies the MySQL-flavoured SQL
 * fragments (auto-increment keyword, column types, string concatenation, integer cast) that the
 * shared SQL base class uses. The constructor replaces non-positive pool settings with defaults.
 * initialize proves the server is reachable before the base class initialization runs.
 * getConnection borrows from the pool, and shutdown closes the pool once and then drops it.
 */
package com.solneren.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MySQL storage backend using HikariCP for connection pooling.
 * Uses the MariaDB driver.
 */
public class MySQLStorage extends AbstractSQLStorage {

    private HikariDataSource dataSource;

    public MySQLStorage(Logger logger, String tablePrefix,
                        String host, int port, String database,
                        String username, String password,
                        int maxPoolSize, int minIdle,
                        long maxLifetime, long connectionTimeout, long idleTimeout) {
        super(logger, tablePrefix);

        HikariConfig config = new HikariConfig();
        // The utf8mb4 character encoding parameter is appended to every URL, so callers pass only
        // host, port and database.
        String jdbcUrl = "jdbc:mariadb://" + host + ":" + port + "/" + database
                + "?characterEncoding=utf8mb4";
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(maxPoolSize > 0 ? maxPoolSize : 10);
        config.setMinimumIdle(minIdle > 0 ? minIdle : 2);
        // Non-positive values fall back to defaults
        long effectiveMaxLifetime = maxLifetime > 0 ? maxLifetime : 1800000;
        config.setMaxLifetime(effectiveMaxLifetime);
        config.setConnectionTimeout(connectionTimeout > 0 ? connectionTimeout : 5000);
        long effectiveIdleTimeout = idleTimeout > 0 ? idleTimeout : 600000;
        // Idle timeout is capped at one minute below the max lifetime. With defaults, min(600000,
        // 1800000 - 60000) keeps 600000. With maxLifetime 30000 the cap is -30000, which the next
        // line turns into 0.
        effectiveIdleTimeout = Math.min(effectiveIdleTimeout, effectiveMaxLifetime - 60000);
        // Results under 10 seconds become 0, which HikariCP reads as never retiring idle
        // connections.
        config.setIdleTimeout(effectiveIdleTimeout >= 10000 ? effectiveIdleTimeout : 0);
        config.setPoolName("SolneRen-MySQL");

        // MariaDB driver optimizations
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.addDataSourceProperty("useServerPrepStmts", "true");

        this.dataSource = new HikariDataSource(config);
    }

    @Override
    public void initialize() throws Exception {
        // Test connection
        try (Connection conn = getConnection()) {
            logger.info("MySQL connection established successfully.");
        }
        super.initialize();
        logger.info("MySQL storage initialized.");
    }

    @Override
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    protected String getAutoIncrementKeyword() {
        return "AUTO_INCREMENT";
    }

    @Override
    protected String varcharOrText(int size) {
        // A non-positive size means unbounded text.
        if (size <= 0) return "TEXT";
        return "VARCHAR(" + size + ")";
    }

    @Override
    protected String indexableText(int size) {
        // Always a bounded VARCHAR, since MySQL cannot index a TEXT column without a prefix
        // length.
        return "VARCHAR(" + size + ")";
    }

    @Override
    protected String bigintType() {
        return "BIGINT";
    }

    @Override
    protected String concatStrings(String a, String b) {
        return "CONCAT(" + a + ", " + b + ")";
    }

    @Override
    protected String castToInt(String numericExpr) {
        // FLOOR runs before the cast so fractions round down: 2.7 gives 2, and -2.5 gives -3.
        return "CAST(FLOOR(" + numericExpr + ") AS SIGNED)";
    }

    @Override
    public void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                dataSource.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to close MySQL connection pool", e);
            }
            // Nulling the field makes a second shutdown call a no-op.
            dataSource = null;
        }
    }
}
