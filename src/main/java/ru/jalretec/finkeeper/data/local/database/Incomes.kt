/*
 * Holds one income row: Long ids tie it to a user, a month and an income source, and the amount is
 * a whole Long.
 */
package ru.jalretec.finkeeper.data.local.database

public data class Incomes(
  public val id: Long,
  public val user_id: Long,
  public val month_id: Long,
  public val income_source_id: Long,
  public val amount: Long,
  public val description: String?,
  public val date: String,
  public val created_at: String,
  public val updated_at: String,
  public val server_id: String?,
  public val sync_status: String,
)
