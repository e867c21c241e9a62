/*
 * Compile-time constants: default server address, server-settings and AppMetrica switches, debug
 * flag and version label.
 */
package ru.jalretec.finkeeper

object BuildConfig {
    const val DEFAULT_SERVER_URL = "https://app.money-host.example"
    const val SHOW_SERVER_SETTINGS = false
    const val APPMETRICA_API_KEY = ""
    const val APPMETRICA_ENABLED = false
    const val IS_DEBUG = false
    const val APP_VERSION = "v2.3.0"
}
