/*
 * Wraps the generated user queries for inserting, changing a password, deleting, and looking a
 * user up by id, username or email. Every call goes through the one queries object taken from the
 * database. Each lookup row is turned into a User by the private mapper.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabaseQueries
import ru.jalretec.finkeeper.data.local.database.Users

/**
 * DAO для работы с таблицей пользователей.
 */
class UserDao(
    private val database: FinKeeperDatabase
) {

    private val queries: FinKeeperDatabaseQueries = database.finKeeperDatabaseQueries

    fun insert(
        username: String,
        email: String,
        passwordHash: String
    ): Long {
        // The insert and the read of the last row id run in one transaction, so both use the same
        // connection and the returned id is the row this call added.
        return database.transactionWithResult {
            queries.insertUser(
                username = username,
                email = email,
                password_hash = passwordHash
            )
            queries.lastInsertRowId().executeAsOne()
        }
    }

    fun updatePassword(
        id: Long,
        passwordHash: String
    ) {
        queries.updateUserPassword(
            password_hash = passwordHash,
            id = id
        )
    }

    fun deleteById(
        id: Long
    ) {
        queries.deleteUser(id)
    }

    fun getById(
        id: Long
    ): User? {
        // Returns null when no row matches, and executeAsOneOrNull throws if the query returns
        // more than one row; the same holds for the username and email lookups.
        return queries.getUserById(id)
            .executeAsOneOrNull()
            ?.toUser()
    }

    fun getByUsername(
        username: String
    ): User? {
        return queries.getUserByUsername(username)
            .executeAsOneOrNull()
            ?.toUser()
    }

    fun getByEmail(
        email: String
    ): User? {
        return queries.getUserByEmail(email)
            .executeAsOneOrNull()
            ?.toUser()
    }

    /**
     * Copies each snake_case column into the matching User field, with no conversion.
     */
    private fun Users.toUser(): User {
        return User(
            id = id,
            username = username,
            email = email,
            passwordHash = password_hash,
            createdAt = created_at,
            updatedAt = updated_at
        )
    }
}
