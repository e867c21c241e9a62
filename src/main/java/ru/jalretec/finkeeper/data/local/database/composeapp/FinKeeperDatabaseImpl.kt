/*
 * Defines the local SQLite schema for a store of users' incomes, expenses, budgets and savings,
 * and a database object that wraps a SqlDriver. FinKeeperDatabaseImpl inherits transaction
 * handling from TransacterImpl and builds one FinKeeperDatabaseQueries on the same driver. Its
 * nested Schema creates users first, then the tables that point to users, then months and the
 * per-month records, and finally the indexes. Every table except users references users with ON
 * DELETE CASCADE. Most tables also carry sync_status, and many carry server_id, next to a
 * sync_queue table of pending operations.
 */
package ru.jalretec.finkeeper.data.local.database.composeapp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.Unit
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabaseQueries

/**
 * Takes one SqlDriver and hands it both to TransacterImpl, which supplies the transaction calls,
 * and to the queries object, so a transaction and the queries run inside it use the same driver.
 */
internal class FinKeeperDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), FinKeeperDatabase {
  /**
   * Built once at construction and reused for the life of this object, not created on each access.
   */
  public override val finKeeperDatabaseQueries: FinKeeperDatabaseQueries =
      FinKeeperDatabaseQueries(driver)

  /**
   * Sends each statement to the driver in the order written and returns a synchronous
   * QueryResult.Value.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The getter runs on each access but always yields 1, the version that the create statements
    // describe.
    public override val version: Long
      get() = 1

    // Runs all CREATE TABLE statements and then all CREATE INDEX statements. Each call passes a
    // null identifier, so SQLDelight caches no prepared statement, and 0 parameters because the
    // SQL has no bind placeholders. trimMargin removes the leading whitespace and the '|' margin
    // prefix from every line of the string blocks.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // username and email are each unique across all users. When an insert omits created_at or
      // updated_at, they default to SQLite datetime('now'), a UTC text timestamp.
      driver.execute(null, """
          |CREATE TABLE users (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    username TEXT NOT NULL UNIQUE,
          |    email TEXT NOT NULL UNIQUE,
          |    password_hash TEXT NOT NULL,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now'))
          |)
          """.trimMargin(), 0)
      // type accepts only 'expense' or 'income', and SQLite compares these strings
      // case-sensitively by default, so 'Expense' fails the CHECK. The flags is_active, is_fixed
      // and require_confirm default to 1, 0 and 0, and fixed_amount and auto_day may be null.
      driver.execute(null, """
          |CREATE TABLE categories (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    type TEXT NOT NULL CHECK (type IN ('expense', 'income')),
          |    icon TEXT,
          |    color TEXT,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    is_active INTEGER NOT NULL DEFAULT 1,
          |    is_fixed INTEGER NOT NULL DEFAULT 0,
          |    fixed_amount INTEGER,
          |    auto_day INTEGER,
          |    require_confirm INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Has the same template columns as categories but no type, icon or color. When SQLite
      // foreign-key enforcement is on, deleting a user removes that user's sources, and those
      // deletes cascade in turn into the incomes that reference them.
      driver.execute(null, """
          |CREATE TABLE income_sources (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    is_active INTEGER NOT NULL DEFAULT 1,
          |    is_fixed INTEGER NOT NULL DEFAULT 0,
          |    fixed_amount INTEGER,
          |    auto_day INTEGER,
          |    require_confirm INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The CHECKs limit year to 2000..2100 and month to 1..12, so month 13 or year 1999 is
      // rejected. UNIQUE(user_id, year, month) allows one row per user per calendar month, so a
      // second insert of the same triple fails.
      driver.execute(null, """
          |CREATE TABLE months (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    year INTEGER NOT NULL CHECK (year >= 2000 AND year <= 2100),
          |    month INTEGER NOT NULL CHECK (month >= 1 AND month <= 12),
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    UNIQUE(user_id, year, month)
          |)
          """.trimMargin(), 0)
      // Each income belongs to a user, a month row and an income source, and deleting any of the
      // three deletes the income. amount must be zero or more, so -500 fails the CHECK.
      driver.execute(null, """
          |CREATE TABLE incomes (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    month_id INTEGER NOT NULL,
          |    income_source_id INTEGER NOT NULL,
          |    amount INTEGER NOT NULL CHECK (amount >= 0),
          |    description TEXT,
          |    date TEXT NOT NULL,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE CASCADE,
          |    FOREIGN KEY (income_source_id) REFERENCES income_sources(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Unlike incomes, amount here has no CHECK, so negative values are stored as given.
      // is_hidden defaults to 0, and deleting the month or the category removes the expense.
      driver.execute(null, """
          |CREATE TABLE expenses (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    month_id INTEGER NOT NULL,
          |    category_id INTEGER NOT NULL,
          |    amount INTEGER NOT NULL,
          |    description TEXT,
          |    date TEXT NOT NULL,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    is_hidden INTEGER NOT NULL DEFAULT 0,
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE CASCADE,
          |    FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // UNIQUE(user_id, month_id, category_id) allows one limit per user, month and category.
      // limit_amount must be non-negative, so 0 is accepted.
      driver.execute(null, """
          |CREATE TABLE budgets (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    month_id INTEGER NOT NULL,
          |    category_id INTEGER NOT NULL,
          |    limit_amount INTEGER NOT NULL CHECK (limit_amount >= 0),
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE CASCADE,
          |    FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE CASCADE,
          |    UNIQUE(user_id, month_id, category_id)
          |)
          """.trimMargin(), 0)
      // target_amount and current_amount must both be non-negative, and current_amount and
      // is_achieved both start at 0. The schema does not keep current_amount in step with
      // savings_transactions.
      driver.execute(null, """
          |CREATE TABLE savings_goals (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    target_amount INTEGER NOT NULL CHECK (target_amount >= 0),
          |    current_amount INTEGER NOT NULL DEFAULT 0 CHECK (current_amount >= 0),
          |    color TEXT,
          |    icon TEXT,
          |    target_date TEXT,
          |    is_achieved INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // amount must be non-zero, and type is either 'deposit' or 'withdrawal'. month_id is
      // optional and uses ON DELETE SET NULL, so deleting a month keeps its transactions with
      // month_id cleared. Deleting the goal deletes them.
      driver.execute(null, """
          |CREATE TABLE savings_transactions (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    savings_goal_id INTEGER NOT NULL,
          |    month_id INTEGER,
          |    amount INTEGER NOT NULL CHECK (amount != 0),
          |    type TEXT NOT NULL CHECK (type IN ('deposit', 'withdrawal')),
          |    description TEXT,
          |    date TEXT NOT NULL,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    server_id TEXT,
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (savings_goal_id) REFERENCES savings_goals(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE SET NULL
          |)
          """.trimMargin(), 0)
      // Rows name an entity by type string and id, with no foreign key to that entity, so an entry
      // outlives the row it names. operation is limited to insert, update or delete, and status to
      // pending, syncing, failed or completed. New rows start as 'pending' with retry_count 0.
      driver.execute(null, """
          |CREATE TABLE sync_queue (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    entity_type TEXT NOT NULL,
          |    entity_id INTEGER NOT NULL,
          |    operation TEXT NOT NULL CHECK (operation IN ('insert', 'update', 'delete')),
          |    payload TEXT,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    last_attempt TEXT,
          |    status TEXT NOT NULL DEFAULT 'pending' CHECK (status IN ('pending', 'syncing', 'failed', 'completed')),
          |    error_message TEXT,
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // template_id has no foreign key because template_type decides whether it refers to
      // categories or income_sources. The UNIQUE key allows one override per template per month.
      // override_amount and override_day are nullable, and is_skipped defaults to 0.
      driver.execute(null, """
          |CREATE TABLE planned_overrides (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    template_type TEXT NOT NULL CHECK (template_type IN ('category', 'income_source')),
          |    template_id INTEGER NOT NULL,
          |    month_id INTEGER NOT NULL,
          |    override_amount INTEGER,
          |    override_day INTEGER,
          |    is_skipped INTEGER NOT NULL DEFAULT 0,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    updated_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    sync_status TEXT NOT NULL DEFAULT 'synced',
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE CASCADE,
          |    UNIQUE(user_id, template_type, template_id, month_id)
          |)
          """.trimMargin(), 0)
      // Uses the same UNIQUE key as planned_overrides, so the constraint rejects a second record
      // for the same user, template and month. Unlike planned_overrides, template_type has no
      // CHECK.
      driver.execute(null, """
          |CREATE TABLE auto_created_records (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    user_id INTEGER NOT NULL,
          |    template_type TEXT NOT NULL,
          |    template_id INTEGER NOT NULL,
          |    month_id INTEGER NOT NULL,
          |    created_record_type TEXT NOT NULL,
          |    created_at TEXT NOT NULL DEFAULT (datetime('now')),
          |    FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE,
          |    FOREIGN KEY (month_id) REFERENCES months(id) ON DELETE CASCADE,
          |    UNIQUE(user_id, template_type, template_id, month_id)
          |)
          """.trimMargin(), 0)
      // The indexes come after all tables because each one names a table that must already exist.
      // Most of them cover user_id, month_id or other foreign-key columns.
      driver.execute(null, "CREATE INDEX idx_categories_user ON categories(user_id)", 0)
      // Unique on (user_id, name), so two users may each have a category with the same name, but
      // one user may not have two. The income_sources index below applies the same rule.
      driver.execute(null,
          "CREATE UNIQUE INDEX idx_categories_user_name ON categories(user_id, name)", 0)
      driver.execute(null, "CREATE INDEX idx_categories_type ON categories(type)", 0)
      driver.execute(null, "CREATE INDEX idx_income_sources_user ON income_sources(user_id)", 0)
      driver.execute(null,
          "CREATE UNIQUE INDEX idx_income_sources_user_name ON income_sources(user_id, name)", 0)
      driver.execute(null, "CREATE INDEX idx_months_user ON months(user_id)", 0)
      driver.execute(null, "CREATE INDEX idx_incomes_month ON incomes(month_id)", 0)
      driver.execute(null, "CREATE INDEX idx_incomes_user ON incomes(user_id)", 0)
      driver.execute(null, "CREATE INDEX idx_expenses_month ON expenses(month_id)", 0)
      driver.execute(null, "CREATE INDEX idx_expenses_category ON expenses(category_id)", 0)
      driver.execute(null, "CREATE INDEX idx_expenses_user ON expenses(user_id)", 0)
      driver.execute(null, "CREATE INDEX idx_budgets_month ON budgets(month_id)", 0)
      driver.execute(null, "CREATE INDEX idx_budgets_user ON budgets(user_id)", 0)
      driver.execute(null, "CREATE INDEX idx_savings_goals_user ON savings_goals(user_id)", 0)
      driver.execute(null,
          "CREATE INDEX idx_savings_transactions_goal ON savings_transactions(savings_goal_id)", 0)
      driver.execute(null, "CREATE INDEX idx_sync_queue_user ON sync_queue(user_id)", 0)
      driver.execute(null, "CREATE INDEX idx_sync_queue_status ON sync_queue(status)", 0)
      // This composite index starts with user_id, so it serves lookups by user alone or by user
      // and month together.
      driver.execute(null,
          "CREATE INDEX idx_planned_overrides_month ON planned_overrides(user_id, month_id)", 0)
      driver.execute(null,
          "CREATE INDEX idx_auto_created_month ON auto_created_records(user_id, month_id)", 0)
      // Reached only after every statement has run. An exception from any execute propagates and
      // skips the statements after it.
      return QueryResult.Unit
    }

    // Accepts the version range and AfterVersion callbacks but runs no statements, invokes no
    // callbacks and returns QueryResult.Unit directly.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
