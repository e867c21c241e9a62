/*
 * Wraps a SQLDelight driver in FinKeeperDatabase, backed either by a SQLite file or by memory;
 * each call to a factory opens a new driver.
 */
package ru.jalretec.finkeeper.data.local.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties

class DatabaseProvider(driver: SqlDriver) {

    val database: FinKeeperDatabase = FinKeeperDatabase(driver)

    companion object {
        /** Opens (creating tables when new) dir/finkeeper.db, by default ~/.finkeeper/finkeeper.db. */
        fun file(dir: File = File(System.getProperty("user.home"), ".finkeeper")): DatabaseProvider {
            // The folder and any missing parents are created first, because SQLite does not create
            // directories; an existing folder is left as it is.
            dir.mkdirs()
            val url = "jdbc:sqlite:" + File(dir, "finkeeper.db").absolutePath
            // A busy_timeout of 5000 ms lets a statement wait up to five seconds for a lock held
            // elsewhere before it fails.
            return DatabaseProvider(JdbcSqliteDriver(url, Properties().apply { put("busy_timeout", "5000") }, FinKeeperDatabase.Schema))
        }

        fun inMemory(): DatabaseProvider = DatabaseProvider(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, schema = FinKeeperDatabase.Schema))
    }
}
