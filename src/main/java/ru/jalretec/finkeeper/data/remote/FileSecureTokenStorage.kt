/*
 * Keeps the access and refresh tokens in a Properties file under the user's home, loaded once at
 * construction and rewritten whole on every change; all reads and writes lock on the Properties
 * object.
 */
package ru.jalretec.finkeeper.data.remote

import java.io.File
import java.util.Properties

/** Desktop token storage: a Properties file rewritten on every change. */
class FileSecureTokenStorage(
    private val file: File = File(System.getProperty("user.home"), ".finkeeper/tokens.properties"),
) : SecureTokenStorage {
    /**
     * A missing file leaves the store empty.
     */
    private val props = Properties().apply {
        if (file.isFile) file.inputStream().use { load(it) }
    }

    override var accessToken: String?
        get() = synchronized(props) { props.getProperty(ACCESS) }
        set(value) = write(ACCESS, value)

    override var refreshToken: String?
        get() = synchronized(props) { props.getProperty(REFRESH) }
        set(value) = write(REFRESH, value)

    override fun clear() = synchronized(props) {
        props.clear()
        save()
    }

    /**
     * A null value removes the key instead of storing it.
     */
    private fun write(key: String, value: String?) = synchronized(props) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
    }

    private fun save() {
        // Creates the folder on the first write.
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    private companion object {
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
    }
}
