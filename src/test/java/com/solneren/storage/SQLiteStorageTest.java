package com.solneren.storage;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

/** The storage rules on SQLite, in a fresh data.db per test. */
class SQLiteStorageTest extends AbstractSQLStorageTest {

    @TempDir
    Path dataFolder;

    @Override
    protected AbstractSQLStorage open() throws Exception {
        SQLiteStorage sqlite = new SQLiteStorage(LOGGER, "es_", dataFolder.toFile());
        sqlite.initialize();
        return sqlite;
    }
}
