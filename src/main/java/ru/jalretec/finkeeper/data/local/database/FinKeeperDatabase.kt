/*
 * Entry point to the SQLDelight database: the companion gets the schema and builds instances from
 * a SqlDriver through extensions on the interface's class, and it also lists the table names.
 * allTableNames returns a hard-coded list of twelve names in alphabetical order, not one read from
 * Schema.
 */
package ru.jalretec.finkeeper.data.local.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import ru.jalretec.finkeeper.data.local.database.composeapp.schema
import ru.jalretec.finkeeper.data.local.database.composeapp.newInstance

/**
 * Inherits Transacter's transaction methods, so calls made through finKeeperDatabaseQueries can be
 * grouped into one transaction.
 */
interface FinKeeperDatabase : Transacter {
  val finKeeperDatabaseQueries: FinKeeperDatabaseQueries

  companion object {
    /**
     * Re-resolved through the schema extension on every access; nothing is cached here.
     */
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = FinKeeperDatabase::class.schema

    /**
     * Lets callers write FinKeeperDatabase(driver) like a constructor call by forwarding the
     * driver to the newInstance extension.
     */
    operator fun invoke(driver: SqlDriver): FinKeeperDatabase =
        FinKeeperDatabase::class.newInstance(driver)

    /**
     * Имена всех таблиц схемы.
     */
    fun allTableNames(): List<String> =
        listOf(
            "auto_created_records",
            "budgets",
            "categories",
            "expenses",
            "income_sources",
            "incomes",
            "months",
            "planned_overrides",
            "savings_goals",
            "savings_transactions",
            "sync_queue",
            "users",
        )
  }
}
