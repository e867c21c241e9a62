/*
 * Holds one month row for a user, with the year and month stored as Long numbers and a nullable
 * server_id.
 */
package ru.jalretec.finkeeper.data.local.database

public data class Months(
  public val id: Long,
  public val user_id: Long,
  public val year: Long,
  public val month: Long,
  public val created_at: String,
  public val updated_at: String,
  public val server_id: String?,
  public val sync_status: String,
)
