/*
 * Extension members on FinKeeperDatabase::class give callers the schema and a new database built
 * on a driver, while the implementation class stays internal.
 */
@file:JvmName("FinKeeperDatabaseImplKt")

package ru.jalretec.finkeeper.data.local.database.composeapp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.Unit
import kotlin.reflect.KClass
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase

public val KClass<FinKeeperDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = FinKeeperDatabaseImpl.Schema

public fun KClass<FinKeeperDatabase>.newInstance(driver: SqlDriver): FinKeeperDatabase =
    FinKeeperDatabaseImpl(driver)
