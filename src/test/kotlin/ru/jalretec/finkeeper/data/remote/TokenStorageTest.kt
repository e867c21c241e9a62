/*
 * Checks that TokenStorage settings survive a program start. It launches a fresh JVM that runs the
 * top-level main against the same preferences node and prints what it reads. The test and the
 * child share only that node, so each assertion reads the child's space-separated output: server
 * URL first, then theme mode, then UI scale. The server address is resolved in this order: the
 * saved value, then the FINKEEPER_SERVER_URL environment variable, then the build default.
 */
package ru.jalretec.finkeeper.data.remote

import java.io.IOException
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.BuildConfig
import ru.jalretec.finkeeper.MemoryTokens
import ru.jalretec.finkeeper.OFFLINE_URL
import ru.jalretec.finkeeper.startTestKoin

/** Run by [TokenStorageTest.restart] in a new JVM: what a new program start reads from the settings node args[0]. */
fun main(args: Array<String>) = TokenStorage(MemoryTokens(), Preferences.userRoot().node(args[0]))
    .let { print("${it.getServerUrl()} ${it.getThemeMode()} ${it.getUiScale()}") }

class TokenStorageTest {
    private val env = startTestKoin(withServer = true)
    private val tokens = env.koin.get<TokenStorage>()

    @AfterEach
    fun stop() = env.close()

    /**
     * Runs the current java on the current classpath, using the file facade class (test class name
     * plus Kt), which holds main. It passes the prefs node path and discards stderr, so only
     * main's print is read. readText waits for the child to finish, and split gives [url, theme,
     * scale].
     */
    private fun restart(serverUrlVariable: String? = null): List<String> {
        val java = System.getProperty("java.home") + "/bin/java"
        val start = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), javaClass.name + "Kt", env.prefs.absolutePath())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // The inherited variable is removed first, so a value set on the machine running the tests
        // cannot leak in; only an explicit argument sets it.
        start.environment().remove("FINKEEPER_SERVER_URL")
        serverUrlVariable?.let { start.environment()["FINKEEPER_SERVER_URL"] = it }
        return start.start().inputStream.bufferedReader().readText().split(" ")
    }

    @Test
    fun serverAddressIsSavedElseFromEnvironmentElseDefault() = runBlocking {
        val api = env.koin.get<ApiClient>()
        tokens.setServerUrl(OFFLINE_URL)
        assertThrows(IOException::class.java) { runBlocking { api.getSocialProviders() } }
        // A padded address still reaches the server, and the restart below reads back the bare
        // URL.
        tokens.setServerUrl(" ${env.url} ")
        assertTrue(api.getSocialProviders().isNotEmpty())

        // A saved address wins over the variable; once it is cleared to empty the variable is
        // used, and with neither set the build default is used.
        assertEquals(env.url, restart("http://127.0.0.1:2")[0])
        tokens.setServerUrl("")
        assertEquals("http://127.0.0.1:2", restart("http://127.0.0.1:2")[0])
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, restart()[0])
    }

    @Test
    fun themeAndUiScaleAreKeptAcrossRestarts() {
        tokens.setThemeMode("dark_night")
        tokens.setUiScale(1.25f)
        assertEquals(listOf("dark_night", "1.25"), restart().drop(1))
        // A cleared scale is stored as absent, which the child prints as null.
        tokens.setUiScale(null)
        assertEquals(listOf("dark_night", "null"), restart().drop(1))
    }
}
