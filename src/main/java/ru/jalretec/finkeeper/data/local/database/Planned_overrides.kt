/*
 * Holds one override row for a template in a given month, naming the template by template_type
 * plus template_id; the amount and day may be null, and is_skipped is a Long.
 */
package ru.jalretec.finkeeper.data.local.database

public data class Planned_overrides(
  public val id: Long,
  public val user_id: Long,
  public val template_type: String,
  public val template_id: Long,
  public val month_id: Long,
  public val override_amount: Long?,
  public val override_day: Long?,
  public val is_skipped: Long,
  public val created_at: String,
  public val updated_at: String,
  public val sync_status: String,
)
