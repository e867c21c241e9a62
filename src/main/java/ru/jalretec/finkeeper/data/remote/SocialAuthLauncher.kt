/*
 * Contract to open an auth URL, report success, and name its client type.
 */
package ru.jalretec.finkeeper.data.remote

interface SocialAuthLauncher {
    val clientType: String

    fun open(url: String): Boolean
}
