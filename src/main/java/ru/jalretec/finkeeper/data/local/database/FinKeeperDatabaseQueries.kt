/*
 * Holds the SQL for every table as hand-written statements on one SqlDriver. Reads are built by
 * select into RowQuery objects, which bind their arguments only when executed and listen on the
 * one table they read. Writes go through exec, which runs the statement at once and then notifies
 * listeners of the table it wrote. Row mappers read columns by position from SELECT *, so each
 * mapper's order must follow the table's column order. Required columns use long and str, which
 * throw on NULL.
 */
package ru.jalretec.finkeeper.data.local.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * All SQL of the app. Values are always bound as `?` parameters; rows map to the table classes.
 */
public class FinKeeperDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {

  /**
   * A lazy query: nothing runs until execute, and each execute runs the statement again with the
   * same arguments, so results reflect the table at that moment. tables names what the listeners
   * watch, which is how observers learn that exec changed one of those tables.
   */
  private inner class RowQuery<T : Any>(
    private val tables: Array<String>,
    private val sql: String,
    private val args: Array<out Any?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on every table of the query; removeListener must receive the same
     * listener to undo it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * The driver gets a null identifier and the size of args, and bindAll binds the arguments in
     * order just before the statement runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }
  }

  /**
   * Longs go to bindLong and everything else to bindString, so an argument must be a Long, a
   * String or null; any other type fails the cast. A null argument is bound through bindString,
   * which writes SQL NULL for nullable text and integer columns alike.
   */
  private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) {
    // i is the element's position in args, so the arguments must follow the ? placeholders in
    // order.
    args.forEachIndexed { i, arg ->
      when (arg) {
        is Long -> bindLong(i, arg)
        else -> bindString(i, arg as String?)
      }
    }
  }

  /**
   * Builds the query without touching the database. The vararg becomes the argument array, and the
   * single table name is what listeners are tied to.
   */
  private fun <T : Any> select(table: String, sql: String, vararg args: Any?, mapper: (SqlCursor) -> T): Query<T> =
      RowQuery(arrayOf(table), sql, args, mapper)

  /**
   * Runs the write at once, then calls notifyQueries with the hash of the statement text as
   * identifier. It emits the table name, so every RowQuery listener registered on that table is
   * told to query again.
   */
  private fun exec(table: String, sql: String, vararg args: Any?) {
    driver.execute(null, sql, args.size) { bindAll(args) }
    notifyQueries(sql.hashCode()) { emit -> emit(table) }
  }

  /**
   * Reads a column that must not be NULL, because a NULL throws NullPointerException; nullable
   * columns use getLong and getString directly in the mappers.
   */
  private fun SqlCursor.long(i: Int): Long = getLong(i)!!

  private fun SqlCursor.str(i: Int): String = getString(i)!!

  /**
   * The table list is empty, so no listener is ever registered for this query. last_insert_rowid()
   * is per connection, which is why the stores call it inside the same transaction as their
   * insert.
   */
  public fun lastInsertRowId(): Query<Long> = RowQuery(emptyArray(), "SELECT last_insert_rowid()", emptyArray()) {
    it.long(0)
  }

  // users

  private fun users(c: SqlCursor) = Users(c.long(0), c.str(1), c.str(2), c.str(3), c.str(4), c.str(5))

  public fun getUserById(id: Long): Query<Users> =
      select("users", "SELECT * FROM users WHERE id = ?", id, mapper = ::users)

  public fun getUserByUsername(username: String): Query<Users> =
      select("users", "SELECT * FROM users WHERE username = ?", username, mapper = ::users)

  public fun getUserByEmail(email: String): Query<Users> =
      select("users", "SELECT * FROM users WHERE email = ?", email, mapper = ::users)

  /**
   * Only the username, email and hash are given; id, created_at and updated_at are left to the
   * table.
   */
  public fun insertUser(username: String, email: String, password_hash: String): Unit =
      exec("users", "INSERT INTO users (username, email, password_hash) VALUES (?, ?, ?)", username, email,
          password_hash)

  /**
   * updated_at comes from SQLite's datetime('now'), which is UTC text in 'YYYY-MM-DD HH:MM:SS'
   * form, not the ISO instant format that nowIso() writes.
   */
  public fun updateUserPassword(password_hash: String, id: Long): Unit =
      exec("users", "UPDATE users SET password_hash = ?, updated_at = datetime('now') WHERE id = ?",
          password_hash, id)

  public fun deleteUser(id: Long): Unit = exec("users", "DELETE FROM users WHERE id = ?", id)

  // categories

  private fun categories(c: SqlCursor) = Categories(
      c.long(0), c.long(1), c.str(2), c.str(3), c.getString(4), c.getString(5), c.long(6), c.long(7),
      c.long(8), c.getLong(9), c.getLong(10), c.long(11), c.str(12), c.str(13), c.getString(14), c.str(15))

  /**
   * Lookup by local primary key, giving zero or one row.
   */
  public fun selectCategoryById(id: Long): Query<Categories> =
      select("categories", "SELECT * FROM categories WHERE id = ?", id, mapper = ::categories)

  /**
   * LIMIT 1 returns at most one row even if a user has repeated server ids; the other by-server-id
   * queries do the same.
   */
  public fun selectCategoryByServerId(user_id: Long, server_id: String): Query<Categories> =
      select("categories", "SELECT * FROM categories WHERE user_id = ? AND server_id = ? LIMIT 1", user_id,
          server_id, mapper = ::categories)

  /**
   * There is no LIMIT, so two categories with the same name for one user make executeAsOneOrNull
   * throw.
   */
  public fun selectCategoryByName(user_id: Long, name: String): Query<Categories> =
      select("categories", "SELECT * FROM categories WHERE user_id = ? AND name = ?", user_id, name,
          mapper = ::categories)

  /**
   * Gets the highest sort_order by ordering descending with LIMIT 1. No rows gives an empty
   * result, which executeAsOneOrNull turns into null.
   */
  public fun selectMaxCategorySortOrder(user_id: Long): Query<Long> =
      select("categories", "SELECT sort_order FROM categories WHERE user_id = ? ORDER BY sort_order DESC LIMIT 1",
          user_id) { it.long(0) }

  /**
   * Ties on sort_order are broken by id, so the order is stable.
   */
  public fun selectCategoriesByUser(user_id: Long): Query<Categories> =
      select("categories", "SELECT * FROM categories WHERE user_id = ? ORDER BY sort_order, id", user_id,
          mapper = ::categories)

  /**
   * is_active is compared with 1, so flags must be stored as exactly 0 or 1.
   */
  public fun selectActiveCategoriesByType(user_id: Long, type: String): Query<Categories> =
      select("categories",
          "SELECT * FROM categories WHERE user_id = ? AND type = ? AND is_active = 1 ORDER BY sort_order, id",
          user_id, type, mapper = ::categories)

  /**
   * Columns and arguments are listed in the same order; id is not supplied, so the table generates
   * it.
   */
  public fun insertCategory(
    user_id: Long, name: String, type: String, icon: String?, color: String?, sort_order: Long,
    is_active: Long, is_fixed: Long, fixed_amount: Long?, auto_day: Long?, require_confirm: Long,
    created_at: String, updated_at: String, server_id: String?, sync_status: String,
  ): Unit = exec("categories", """
      |INSERT INTO categories (user_id, name, type, icon, color, sort_order, is_active, is_fixed, fixed_amount,
      |auto_day, require_confirm, created_at, updated_at, server_id, sync_status)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, name, type, icon, color, sort_order, is_active, is_fixed, fixed_amount,
      auto_day, require_confirm, created_at, updated_at, server_id, sync_status)

  /**
   * id is the last argument because it binds to WHERE, after all the SET values.
   */
  public fun updateCategory(
    name: String, type: String, icon: String?, color: String?, sort_order: Long, is_active: Long,
    is_fixed: Long, fixed_amount: Long?, auto_day: Long?, require_confirm: Long, updated_at: String,
    server_id: String?, sync_status: String, id: Long,
  ): Unit = exec("categories", """
      |UPDATE categories SET name = ?, type = ?, icon = ?, color = ?, sort_order = ?, is_active = ?,
      |is_fixed = ?, fixed_amount = ?, auto_day = ?, require_confirm = ?, updated_at = ?, server_id = ?,
      |sync_status = ? WHERE id = ?
      """.trimMargin(), name, type, icon, color, sort_order, is_active, is_fixed, fixed_amount, auto_day,
      require_confirm, updated_at, server_id, sync_status, id)

  /**
   * Writes the server id and sets sync_status to 'synced' in one statement; updated_at is not
   * changed.
   */
  public fun markCategorySynced(server_id: String, id: Long): Unit =
      exec("categories", "UPDATE categories SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteCategory(id: Long): Unit = exec("categories", "DELETE FROM categories WHERE id = ?", id)

  // income_sources

  private fun incomeSources(c: SqlCursor) = Income_sources(
      c.long(0), c.long(1), c.str(2), c.long(3), c.long(4), c.long(5), c.getLong(6), c.getLong(7), c.long(8),
      c.str(9), c.str(10), c.getString(11), c.str(12))

  public fun selectIncomeSourceById(id: Long): Query<Income_sources> =
      select("income_sources", "SELECT * FROM income_sources WHERE id = ?", id, mapper = ::incomeSources)

  public fun selectIncomeSourceByServerId(user_id: Long, server_id: String): Query<Income_sources> =
      select("income_sources", "SELECT * FROM income_sources WHERE user_id = ? AND server_id = ? LIMIT 1",
          user_id, server_id, mapper = ::incomeSources)

  public fun selectIncomeSourceByName(user_id: Long, name: String): Query<Income_sources> =
      select("income_sources", "SELECT * FROM income_sources WHERE user_id = ? AND name = ?", user_id, name,
          mapper = ::incomeSources)

  /**
   * Uses the same descending sort with LIMIT 1 as for categories; IncomeSourceDao maps a missing
   * row to 0.
   */
  public fun selectMaxIncomeSourceSortOrder(user_id: Long): Query<Long> =
      select("income_sources",
          "SELECT sort_order FROM income_sources WHERE user_id = ? ORDER BY sort_order DESC LIMIT 1",
          user_id) { it.long(0) }

  public fun selectActiveIncomeSources(user_id: Long): Query<Income_sources> =
      select("income_sources",
          "SELECT * FROM income_sources WHERE user_id = ? AND is_active = 1 ORDER BY sort_order, id", user_id,
          mapper = ::incomeSources)

  public fun selectIncomeSourcesByUser(user_id: Long): Query<Income_sources> =
      select("income_sources", "SELECT * FROM income_sources WHERE user_id = ? ORDER BY sort_order, id",
          user_id, mapper = ::incomeSources)

  /**
   * created_at and updated_at are supplied by the caller here, unlike insertUser, which leaves
   * them to the table.
   */
  public fun insertIncomeSource(
    user_id: Long, name: String, sort_order: Long, is_active: Long, is_fixed: Long, fixed_amount: Long?,
    auto_day: Long?, require_confirm: Long, created_at: String, updated_at: String, server_id: String?,
    sync_status: String,
  ): Unit = exec("income_sources", """
      |INSERT INTO income_sources (user_id, name, sort_order, is_active, is_fixed, fixed_amount, auto_day,
      |require_confirm, created_at, updated_at, server_id, sync_status)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, name, sort_order, is_active, is_fixed, fixed_amount, auto_day,
      require_confirm, created_at, updated_at, server_id, sync_status)

  /**
   * Binding is by position: the argument list mirrors the SET order with id last, so both must be
   * kept in step when a column is added.
   */
  public fun updateIncomeSource(
    name: String, sort_order: Long, is_active: Long, is_fixed: Long, fixed_amount: Long?, auto_day: Long?,
    require_confirm: Long, updated_at: String, server_id: String?, sync_status: String, id: Long,
  ): Unit = exec("income_sources", """
      |UPDATE income_sources SET name = ?, sort_order = ?, is_active = ?, is_fixed = ?, fixed_amount = ?,
      |auto_day = ?, require_confirm = ?, updated_at = ?, server_id = ?, sync_status = ? WHERE id = ?
      """.trimMargin(), name, sort_order, is_active, is_fixed, fixed_amount, auto_day, require_confirm,
      updated_at, server_id, sync_status, id)

  public fun markIncomeSourceSynced(server_id: String, id: Long): Unit =
      exec("income_sources", "UPDATE income_sources SET server_id = ?, sync_status = 'synced' WHERE id = ?",
          server_id, id)

  public fun deleteIncomeSource(id: Long): Unit =
      exec("income_sources", "DELETE FROM income_sources WHERE id = ?", id)

  // months

  private fun months(c: SqlCursor) =
      Months(c.long(0), c.long(1), c.long(2), c.long(3), c.str(4), c.str(5), c.getString(6), c.str(7))

  public fun selectMonthById(id: Long): Query<Months> =
      select("months", "SELECT * FROM months WHERE id = ?", id, mapper = ::months)

  public fun selectMonthByServerId(user_id: Long, server_id: String): Query<Months> =
      select("months", "SELECT * FROM months WHERE user_id = ? AND server_id = ? LIMIT 1", user_id, server_id,
          mapper = ::months)

  /**
   * There is no LIMIT here, so executeAsOneOrNull throws if a user has two rows for the same year
   * and month.
   */
  public fun selectMonthByYearMonth(user_id: Long, year: Long, month: Long): Query<Months> =
      select("months", "SELECT * FROM months WHERE user_id = ? AND year = ? AND month = ?", user_id, year, month,
          mapper = ::months)

  /**
   * Chronological order: by year first, then by month.
   */
  public fun selectMonthsByUser(user_id: Long): Query<Months> =
      select("months", "SELECT * FROM months WHERE user_id = ? ORDER BY year, month", user_id, mapper = ::months)

  public fun insertMonth(
    user_id: Long, year: Long, month: Long, created_at: String, updated_at: String, server_id: String?,
    sync_status: String,
  ): Unit = exec("months",
      "INSERT INTO months (user_id, year, month, created_at, updated_at, server_id, sync_status) VALUES (?, ?, ?, ?, ?, ?, ?)",
      user_id, year, month, created_at, updated_at, server_id, sync_status)

  public fun markMonthSynced(server_id: String, id: Long): Unit =
      exec("months", "UPDATE months SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteMonth(id: Long): Unit = exec("months", "DELETE FROM months WHERE id = ?", id)

  // incomes

  private fun incomes(c: SqlCursor) = Incomes(
      c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.getString(5), c.str(6), c.str(7), c.str(8),
      c.getString(9), c.str(10))

  public fun selectIncomeById(id: Long): Query<Incomes> =
      select("incomes", "SELECT * FROM incomes WHERE id = ?", id, mapper = ::incomes)

  public fun selectIncomeByServerId(user_id: Long, server_id: String): Query<Incomes> =
      select("incomes", "SELECT * FROM incomes WHERE user_id = ? AND server_id = ? LIMIT 1", user_id, server_id,
          mapper = ::incomes)

  /**
   * Newest date first, with the later id first on equal dates. date is compared as text, so the
   * order is chronological only when all dates share one sortable format such as 'YYYY-MM-DD'.
   */
  public fun selectIncomesByMonth(month_id: Long): Query<Incomes> =
      select("incomes", "SELECT * FROM incomes WHERE month_id = ? ORDER BY date DESC, id DESC", month_id,
          mapper = ::incomes)

  /**
   * Same ordering as by month, across all months of the user.
   */
  public fun selectIncomesByUser(user_id: Long): Query<Incomes> =
      select("incomes", "SELECT * FROM incomes WHERE user_id = ? ORDER BY date DESC, id DESC", user_id,
          mapper = ::incomes)

  public fun insertIncome(
    user_id: Long, month_id: Long, income_source_id: Long, amount: Long, description: String?, date: String,
    created_at: String, updated_at: String, server_id: String?, sync_status: String,
  ): Unit = exec("incomes", """
      |INSERT INTO incomes (user_id, month_id, income_source_id, amount, description, date, created_at,
      |updated_at, server_id, sync_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, month_id, income_source_id, amount, description, date, created_at,
      updated_at, server_id, sync_status)

  /**
   * month_id, server_id and created_at are not in SET, so they keep their values.
   */
  public fun updateIncome(
    income_source_id: Long, amount: Long, description: String?, date: String, updated_at: String,
    sync_status: String, id: Long,
  ): Unit = exec("incomes", """
      |UPDATE incomes SET income_source_id = ?, amount = ?, description = ?, date = ?, updated_at = ?,
      |sync_status = ? WHERE id = ?
      """.trimMargin(), income_source_id, amount, description, date, updated_at, sync_status, id)

  public fun markIncomeSynced(server_id: String, id: Long): Unit =
      exec("incomes", "UPDATE incomes SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteIncome(id: Long): Unit = exec("incomes", "DELETE FROM incomes WHERE id = ?", id)

  // expenses

  private fun expenses(c: SqlCursor) = Expenses(
      c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.getString(5), c.str(6), c.str(7), c.str(8),
      c.getString(9), c.str(10), c.long(11))

  public fun selectExpenseById(id: Long): Query<Expenses> =
      select("expenses", "SELECT * FROM expenses WHERE id = ?", id, mapper = ::expenses)

  /**
   * Scoped by user, so the same server id under another user is never returned.
   */
  public fun selectExpenseByServerId(user_id: Long, server_id: String): Query<Expenses> =
      select("expenses", "SELECT * FROM expenses WHERE user_id = ? AND server_id = ? LIMIT 1", user_id,
          server_id, mapper = ::expenses)

  public fun selectExpensesByMonth(month_id: Long): Query<Expenses> =
      select("expenses", "SELECT * FROM expenses WHERE month_id = ? ORDER BY date DESC, id DESC", month_id,
          mapper = ::expenses)

  public fun selectExpensesByUser(user_id: Long): Query<Expenses> =
      select("expenses", "SELECT * FROM expenses WHERE user_id = ? ORDER BY date DESC, id DESC", user_id,
          mapper = ::expenses)

  /**
   * is_hidden is the last column and the last argument, and updateExpense never changes it.
   */
  public fun insertExpense(
    user_id: Long, month_id: Long, category_id: Long, amount: Long, description: String?, date: String,
    created_at: String, updated_at: String, server_id: String?, sync_status: String, is_hidden: Long,
  ): Unit = exec("expenses", """
      |INSERT INTO expenses (user_id, month_id, category_id, amount, description, date, created_at,
      |updated_at, server_id, sync_status, is_hidden) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, month_id, category_id, amount, description, date, created_at, updated_at,
      server_id, sync_status, is_hidden)

  public fun updateExpense(
    category_id: Long, amount: Long, description: String?, date: String, updated_at: String,
    sync_status: String, id: Long,
  ): Unit = exec("expenses", """
      |UPDATE expenses SET category_id = ?, amount = ?, description = ?, date = ?, updated_at = ?,
      |sync_status = ? WHERE id = ?
      """.trimMargin(), category_id, amount, description, date, updated_at, sync_status, id)

  public fun markExpenseSynced(server_id: String, id: Long): Unit =
      exec("expenses", "UPDATE expenses SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteExpense(id: Long): Unit = exec("expenses", "DELETE FROM expenses WHERE id = ?", id)

  // budgets

  private fun budgets(c: SqlCursor) = Budgets(
      c.long(0), c.long(1), c.long(2), c.long(3), c.long(4), c.str(5), c.str(6), c.getString(7), c.str(8))

  public fun selectBudgetById(id: Long): Query<Budgets> =
      select("budgets", "SELECT * FROM budgets WHERE id = ?", id, mapper = ::budgets)

  public fun selectBudgetByServerId(user_id: Long, server_id: String): Query<Budgets> =
      select("budgets", "SELECT * FROM budgets WHERE user_id = ? AND server_id = ? LIMIT 1", user_id, server_id,
          mapper = ::budgets)

  /**
   * Ordered by id rather than by category.
   */
  public fun selectBudgetsByMonth(month_id: Long): Query<Budgets> =
      select("budgets", "SELECT * FROM budgets WHERE month_id = ? ORDER BY id", month_id, mapper = ::budgets)

  /**
   * LIMIT 1 with no ORDER BY: if a month and category have duplicate rows, the one returned is
   * whichever SQLite reads first.
   */
  public fun selectBudgetByMonthAndCategory(month_id: Long, category_id: Long): Query<Budgets> =
      select("budgets", "SELECT * FROM budgets WHERE month_id = ? AND category_id = ? LIMIT 1", month_id,
          category_id, mapper = ::budgets)

  public fun insertBudget(
    user_id: Long, month_id: Long, category_id: Long, limit_amount: Long, created_at: String,
    updated_at: String, server_id: String?, sync_status: String,
  ): Unit = exec("budgets", """
      |INSERT INTO budgets (user_id, month_id, category_id, limit_amount, created_at, updated_at, server_id,
      |sync_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, month_id, category_id, limit_amount, created_at, updated_at, server_id,
      sync_status)

  /**
   * The month, the category and the server id are left untouched.
   */
  public fun updateBudget(limit_amount: Long, updated_at: String, sync_status: String, id: Long): Unit =
      exec("budgets", "UPDATE budgets SET limit_amount = ?, updated_at = ?, sync_status = ? WHERE id = ?",
          limit_amount, updated_at, sync_status, id)

  public fun markBudgetSynced(server_id: String, id: Long): Unit =
      exec("budgets", "UPDATE budgets SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteBudget(id: Long): Unit = exec("budgets", "DELETE FROM budgets WHERE id = ?", id)

  // savings_goals

  private fun savingsGoals(c: SqlCursor) = Savings_goals(
      c.long(0), c.long(1), c.str(2), c.long(3), c.long(4), c.getString(5), c.getString(6), c.getString(7),
      c.long(8), c.str(9), c.str(10), c.getString(11), c.str(12))

  public fun selectSavingsGoalById(id: Long): Query<Savings_goals> =
      select("savings_goals", "SELECT * FROM savings_goals WHERE id = ?", id, mapper = ::savingsGoals)

  public fun selectSavingsGoalByServerId(user_id: Long, server_id: String): Query<Savings_goals> =
      select("savings_goals", "SELECT * FROM savings_goals WHERE user_id = ? AND server_id = ? LIMIT 1",
          user_id, server_id, mapper = ::savingsGoals)

  /**
   * Ordered by id only; achieved goals are included.
   */
  public fun selectSavingsGoalsByUser(user_id: Long): Query<Savings_goals> =
      select("savings_goals", "SELECT * FROM savings_goals WHERE user_id = ? ORDER BY id", user_id,
          mapper = ::savingsGoals)

  /**
   * current_amount and is_achieved are stored as given; nothing here derives one from the other.
   */
  public fun insertSavingsGoal(
    user_id: Long, name: String, target_amount: Long, current_amount: Long, color: String?, icon: String?,
    target_date: String?, is_achieved: Long, created_at: String, updated_at: String, server_id: String?,
    sync_status: String,
  ): Unit = exec("savings_goals", """
      |INSERT INTO savings_goals (user_id, name, target_amount, current_amount, color, icon, target_date,
      |is_achieved, created_at, updated_at, server_id, sync_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, name, target_amount, current_amount, color, icon, target_date, is_achieved,
      created_at, updated_at, server_id, sync_status)

  /**
   * Rewrites every editable column except server_id in one statement; id binds last, to WHERE.
   */
  public fun updateSavingsGoal(
    name: String, target_amount: Long, current_amount: Long, color: String?, icon: String?,
    target_date: String?, is_achieved: Long, updated_at: String, sync_status: String, id: Long,
  ): Unit = exec("savings_goals", """
      |UPDATE savings_goals SET name = ?, target_amount = ?, current_amount = ?, color = ?, icon = ?,
      |target_date = ?, is_achieved = ?, updated_at = ?, sync_status = ? WHERE id = ?
      """.trimMargin(), name, target_amount, current_amount, color, icon, target_date, is_achieved,
      updated_at, sync_status, id)

  /**
   * A narrow update: the name, target, color, icon and target date keep their values.
   */
  public fun updateSavingsGoalCurrentAmount(
    current_amount: Long, is_achieved: Long, updated_at: String, sync_status: String, id: Long,
  ): Unit = exec("savings_goals",
      "UPDATE savings_goals SET current_amount = ?, is_achieved = ?, updated_at = ?, sync_status = ? WHERE id = ?",
      current_amount, is_achieved, updated_at, sync_status, id)

  public fun markSavingsGoalSynced(server_id: String, id: Long): Unit =
      exec("savings_goals", "UPDATE savings_goals SET server_id = ?, sync_status = 'synced' WHERE id = ?",
          server_id, id)

  public fun deleteSavingsGoal(id: Long): Unit =
      exec("savings_goals", "DELETE FROM savings_goals WHERE id = ?", id)

  // savings_transactions

  private fun savingsTransactions(c: SqlCursor) = Savings_transactions(
      c.long(0), c.long(1), c.long(2), c.getLong(3), c.long(4), c.str(5), c.getString(6), c.str(7), c.str(8),
      c.str(9), c.getString(10), c.str(11))

  public fun selectSavingsTransactionById(id: Long): Query<Savings_transactions> =
      select("savings_transactions", "SELECT * FROM savings_transactions WHERE id = ?", id,
          mapper = ::savingsTransactions)

  public fun selectSavingsTransactionByServerId(user_id: Long, server_id: String): Query<Savings_transactions> =
      select("savings_transactions",
          "SELECT * FROM savings_transactions WHERE user_id = ? AND server_id = ? LIMIT 1", user_id, server_id,
          mapper = ::savingsTransactions)

  /**
   * Newest date first, with the later id first on equal dates.
   */
  public fun selectSavingsTransactionsByGoal(savings_goal_id: Long): Query<Savings_transactions> =
      select("savings_transactions",
          "SELECT * FROM savings_transactions WHERE savings_goal_id = ? ORDER BY date DESC, id DESC",
          savings_goal_id, mapper = ::savingsTransactions)

  public fun selectSavingsTransactionsByUser(user_id: Long): Query<Savings_transactions> =
      select("savings_transactions",
          "SELECT * FROM savings_transactions WHERE user_id = ? ORDER BY date DESC, id DESC", user_id,
          mapper = ::savingsTransactions)

  /**
   * month_id = ? never matches NULL, so transactions without a month are not returned.
   */
  public fun selectSavingsTransactionsByMonth(month_id: Long): Query<Savings_transactions> =
      select("savings_transactions",
          "SELECT * FROM savings_transactions WHERE month_id = ? ORDER BY date DESC, id DESC", month_id,
          mapper = ::savingsTransactions)

  /**
   * month_id may be bound as null, which leaves the transaction outside every month.
   */
  public fun insertSavingsTransaction(
    user_id: Long, savings_goal_id: Long, month_id: Long?, amount: Long, type: String, description: String?,
    date: String, created_at: String, updated_at: String, server_id: String?, sync_status: String,
  ): Unit = exec("savings_transactions", """
      |INSERT INTO savings_transactions (user_id, savings_goal_id, month_id, amount, type, description, date,
      |created_at, updated_at, server_id, sync_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, savings_goal_id, month_id, amount, type, description, date, created_at,
      updated_at, server_id, sync_status)

  /**
   * month_id can be changed or set to null here, which moves the row between months.
   */
  public fun updateSavingsTransaction(
    savings_goal_id: Long, month_id: Long?, amount: Long, type: String, description: String?, date: String,
    updated_at: String, sync_status: String, id: Long,
  ): Unit = exec("savings_transactions", """
      |UPDATE savings_transactions SET savings_goal_id = ?, month_id = ?, amount = ?, type = ?,
      |description = ?, date = ?, updated_at = ?, sync_status = ? WHERE id = ?
      """.trimMargin(), savings_goal_id, month_id, amount, type, description, date, updated_at, sync_status, id)

  public fun markSavingsTransactionSynced(server_id: String, id: Long): Unit =
      exec("savings_transactions",
          "UPDATE savings_transactions SET server_id = ?, sync_status = 'synced' WHERE id = ?", server_id, id)

  public fun deleteSavingsTransaction(id: Long): Unit =
      exec("savings_transactions", "DELETE FROM savings_transactions WHERE id = ?", id)

  // sync_queue

  private fun syncQueue(c: SqlCursor) = Sync_queue(
      c.long(0), c.long(1), c.str(2), c.long(3), c.str(4), c.getString(5), c.str(6), c.long(7), c.getString(8),
      c.str(9), c.getString(10))

  /**
   * status, retry_count, last_attempt and error_message are not supplied, so they take the table's
   * defaults; the pending queries pick the row up only if the default status is 'pending' or
   * 'failed'.
   */
  public fun insertSyncQueueItem(
    user_id: Long, entity_type: String, entity_id: Long, operation: String, payload: String?, created_at: String,
  ): Unit = exec("sync_queue",
      "INSERT INTO sync_queue (user_id, entity_type, entity_id, operation, payload, created_at) VALUES (?, ?, ?, ?, ?, ?)",
      user_id, entity_type, entity_id, operation, payload, created_at)

  /**
   * 'pending' and 'failed' rows are both still due; ordering by id returns changes in the order
   * they were queued.
   */
  public fun selectPendingSyncQueue(user_id: Long): Query<Sync_queue> =
      select("sync_queue",
          "SELECT * FROM sync_queue WHERE user_id = ? AND status IN ('pending', 'failed') ORDER BY id",
          user_id, mapper = ::syncQueue)

  /**
   * ORDER BY id DESC LIMIT 1 picks the most recently queued unsent row for that entity.
   */
  public fun selectLatestPendingSyncQueueItem(user_id: Long, entity_type: String, entity_id: Long): Query<Sync_queue> =
      select("sync_queue", """
          |SELECT * FROM sync_queue WHERE user_id = ? AND entity_type = ? AND entity_id = ?
          |AND status IN ('pending', 'failed') ORDER BY id DESC LIMIT 1
          """.trimMargin(), user_id, entity_type, entity_id, mapper = ::syncQueue)

  public fun countPendingSyncQueue(user_id: Long): Query<Long> =
      select("sync_queue", "SELECT COUNT(*) FROM sync_queue WHERE user_id = ? AND status IN ('pending', 'failed')",
          user_id) { it.long(0) }

  /**
   * status, retry_count and created_at keep their values, so a rewritten row keeps its place in
   * the id order.
   */
  public fun updateSyncQueuePayloadAndOperation(operation: String, payload: String?, id: Long): Unit =
      exec("sync_queue", "UPDATE sync_queue SET operation = ?, payload = ? WHERE id = ?", operation, payload, id)

  /**
   * retry_count is incremented in SQL, so the caller need not read it first. status becomes
   * 'failed', which the pending queries still return.
   */
  public fun incrementSyncQueueRetry(last_attempt: String, error_message: String?, id: Long): Unit =
      exec("sync_queue", """
          |UPDATE sync_queue SET retry_count = retry_count + 1, last_attempt = ?, error_message = ?,
          |status = 'failed' WHERE id = ?
          """.trimMargin(), last_attempt, error_message, id)

  public fun deleteSyncQueueItem(id: Long): Unit = exec("sync_queue", "DELETE FROM sync_queue WHERE id = ?", id)

  // planned_overrides

  private fun plannedOverrides(c: SqlCursor) = Planned_overrides(
      c.long(0), c.long(1), c.str(2), c.long(3), c.long(4), c.getLong(5), c.getLong(6), c.long(7), c.str(8),
      c.str(9), c.str(10))

  public fun selectPlannedOverrideById(id: Long): Query<Planned_overrides> =
      select("planned_overrides", "SELECT * FROM planned_overrides WHERE id = ?", id, mapper = ::plannedOverrides)

  /**
   * Returns all overrides of a month, of any template type, oldest id first.
   */
  public fun selectPlannedOverridesByMonth(month_id: Long): Query<Planned_overrides> =
      select("planned_overrides", "SELECT * FROM planned_overrides WHERE month_id = ? ORDER BY id", month_id,
          mapper = ::plannedOverrides)

  /**
   * There is no LIMIT, but the four columns are the conflict target of the upsert below, so they
   * carry a uniqueness rule and at most one row matches.
   */
  public fun selectPlannedOverride(
    user_id: Long, template_type: String, template_id: Long, month_id: Long,
  ): Query<Planned_overrides> = select("planned_overrides", """
      |SELECT * FROM planned_overrides WHERE user_id = ? AND template_type = ? AND template_id = ?
      |AND month_id = ?
      """.trimMargin(), user_id, template_type, template_id, month_id, mapper = ::plannedOverrides)

  /**
   * ON CONFLICT over the four key columns turns a repeated insert into an update of the amount,
   * day, skip flag, updated_at and sync_status. created_at and id stay those of the first insert.
   * excluded refers to the values this statement tried to insert.
   */
  public fun upsertPlannedOverride(
    user_id: Long, template_type: String, template_id: Long, month_id: Long, override_amount: Long?,
    override_day: Long?, is_skipped: Long, created_at: String, updated_at: String, sync_status: String,
  ): Unit = exec("planned_overrides", """
      |INSERT INTO planned_overrides (user_id, template_type, template_id, month_id, override_amount,
      |override_day, is_skipped, created_at, updated_at, sync_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      |ON CONFLICT(user_id, template_type, template_id, month_id) DO UPDATE SET
      |override_amount = excluded.override_amount, override_day = excluded.override_day,
      |is_skipped = excluded.is_skipped, updated_at = excluded.updated_at, sync_status = excluded.sync_status
      """.trimMargin(), user_id, template_type, template_id, month_id, override_amount, override_day,
      is_skipped, created_at, updated_at, sync_status)

  /**
   * Only sync_status changes; no server id is stored.
   */
  public fun markPlannedOverrideSynced(id: Long): Unit =
      exec("planned_overrides", "UPDATE planned_overrides SET sync_status = 'synced' WHERE id = ?", id)

  public fun deletePlannedOverrideById(id: Long): Unit =
      exec("planned_overrides", "DELETE FROM planned_overrides WHERE id = ?", id)

  // auto_created_records

  public fun selectAutoCreatedByMonth(month_id: Long): Query<Auto_created_records> =
      select("auto_created_records", "SELECT * FROM auto_created_records WHERE month_id = ? ORDER BY id",
          month_id) { c ->
        Auto_created_records(c.long(0), c.long(1), c.str(2), c.long(3), c.long(4), c.str(5), c.str(6))
      }

  /**
   * With INSERT OR IGNORE, a row that breaks a constraint is skipped without an error, and exec
   * still notifies listeners.
   */
  public fun insertAutoCreated(
    user_id: Long, template_type: String, template_id: Long, month_id: Long, created_record_type: String,
    created_at: String,
  ): Unit = exec("auto_created_records", """
      |INSERT OR IGNORE INTO auto_created_records (user_id, template_type, template_id, month_id,
      |created_record_type, created_at) VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), user_id, template_type, template_id, month_id, created_record_type, created_at)

  /**
   * COUNT(*) always returns exactly one row, so executeAsOne never sees zero rows here; a count of
   * 0 means no match.
   */
  public fun countAutoCreated(user_id: Long, template_type: String, template_id: Long, month_id: Long): Query<Long> =
      select("auto_created_records", """
          |SELECT COUNT(*) FROM auto_created_records WHERE user_id = ? AND template_type = ? AND template_id = ?
          |AND month_id = ?
          """.trimMargin(), user_id, template_type, template_id, month_id) { it.long(0) }
}
