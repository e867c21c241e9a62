package ru.jalretec.finkeeper

import java.util.UUID
import java.util.prefs.Preferences
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import ru.jalretec.finkeeper.data.local.database.DatabaseProvider
import ru.jalretec.finkeeper.data.remote.SecureTokenStorage
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.di.appModule
import stubs.StubServer
import stubs.startStubServer

const val OFFLINE_URL = "http://127.0.0.1:1"

class MemoryTokens : SecureTokenStorage {
    override var accessToken: String? = null
    override var refreshToken: String? = null
    override fun clear() { accessToken = null; refreshToken = null }
}

/** The program's own modules, with the database, tokens and settings kept in memory or a throwaway Preferences node. */
class TestEnv(val server: StubServer?, userId: Long) {
    val url = server?.let { "http://127.0.0.1:${it.port}" } ?: OFFLINE_URL
    val prefs: Preferences = Preferences.userRoot().node("ru/jalretec/finkeeper-test/" + UUID.randomUUID())
    val koin: Koin = startKoin {
        modules(appModule, desktopModule, module {
            single { DatabaseProvider.inMemory() }
            single<SecureTokenStorage> { MemoryTokens() }
            single { TokenStorage(get(), prefs).apply { setServerUrl(url); setUserId(userId) } }
        })
    }.koin

    fun close() {
        stopKoin()
        runCatching { server?.stop() }
        prefs.removeNode()
    }
}

/** Without a server every call fails as unreachable; [userId] 0 leaves the user to a login. */
fun startTestKoin(userId: Long = 0, withServer: Boolean = false) = TestEnv(if (withServer) startStubServer(0) else null, userId)
