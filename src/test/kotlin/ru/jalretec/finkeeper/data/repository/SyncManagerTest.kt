/*
 * Exercises offline-first sync against a live test server. Local repository changes go to a sync
 * queue, SyncManager.syncNow pushes them and pulls remote changes, and pendingCount mirrors the
 * queue. Going offline means pointing TokenStorage at an unreachable URL. Server state is read
 * through a second ApiClient logged in to the same account with its own preferences node. A fresh
 * account is registered before each test, so the queue and server data start empty per test.
 */
package ru.jalretec.finkeeper.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.MemoryTokens
import ru.jalretec.finkeeper.OFFLINE_URL
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.SyncQueueDao
import ru.jalretec.finkeeper.data.model.CategoryRequest
import ru.jalretec.finkeeper.data.model.ExpenseRequest
import ru.jalretec.finkeeper.data.model.UpdateExpenseRequest
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.startTestKoin

class SyncManagerTest {
    private val env = startTestKoin(withServer = true)
    private val koin = env.koin
    private val url = env.url
    /**
     * The server-side id of the registered account, also used as the local user id.
     */
    private var user = 0L

    @BeforeEach
    fun start() = runBlocking {
        user = koin.get<ApiClient>().register("sync", "secret1").user.id.toLong()
    }

    @AfterEach
    fun stop() = env.close()

    private val sync get() = koin.get<SyncManager>()
    /**
     * Whether a sync succeeds depends on the stored URL, so switching the URL is how the tests go
     * offline and back.
     */
    private fun online(up: Boolean) = koin.get<TokenStorage>().setServerUrl(if (up) url else OFFLINE_URL)

    /**
     * The first call creates the category. When creation yields no value, as for a repeated name,
     * it falls back to the first existing category, so all expenses share one category. Returns
     * the local expense id.
     */
    private suspend fun newExpense(amount: Double): Int {
        val category = koin.get<CategoryRepository>().createCategory("Еда", user).getOrNull()
            ?: koin.get<CategoryRepository>().getAllCategories(user).getOrNull()!!.first()
        val month = koin.get<MonthRepository>().getOrCreateLocalMonth(user, 2024, 5)
        return koin.get<ExpenseRepository>()
            .createExpense(user, month.localId, category.id.toLong(), amount, null, "2024-05-03").getOrNull()!!.id
    }

    /** A second client on the same account. */
    private suspend fun otherClient() =
        ApiClient(TokenStorage(MemoryTokens(), env.prefs.node("other")).apply { setServerUrl(url) }, ServerLinkState())
            .also { it.login("sync", "secret1") }

    /**
     * Reads the server's expense amounts for the month through a freshly logged-in second client;
     * single throws if that month is missing or duplicated.
     */
    private suspend fun serverAmounts(): List<Double> {
        val other = otherClient()
        val month = other.getMonths().single { it.year == 2024 && it.month == 5 }
        return other.getExpenses(month.id).map { it.amount }
    }

    @Test
    fun offlineChangesAreMergedKeptAndPushedLater() = runBlocking {
        online(false)
        val kept = newExpense(100.0)
        koin.get<ExpenseRepository>().updateExpense(kept, UpdateExpenseRequest(150.0))
        val dropped = newExpense(70.0)
        koin.get<ExpenseRepository>().deleteExpense(dropped)
        // Offline, syncNow reports false and leaves the queue in place.
        assertFalse(sync.syncNow())
        // insert+update stays one insert, insert+delete leaves nothing: category and expense inserts remain
        assertEquals(listOf("insert", "insert"), koin.get<SyncQueueDao>().getPending(user).map { it.operation })
        // The count matches the two queued insert rows.
        assertEquals(2L, sync.pendingCount.value)

        online(true)
        assertTrue(sync.syncNow())
        assertEquals(0L, sync.pendingCount.value)
        // After the push the server holds only the merged amount; the deleted expense never
        // reached it.
        assertEquals(listOf(150.0), serverAmounts())

        online(false)
        koin.get<ExpenseRepository>().updateExpense(kept, UpdateExpenseRequest(120.0))
        koin.get<ExpenseRepository>().updateExpense(kept, UpdateExpenseRequest(130.0))
        assertFalse(sync.syncNow())
        // The first update was dropped without reaching the server; the second waits.
        assertEquals(1L, sync.pendingCount.value)
        online(true)
        assertTrue(sync.syncNow())
        assertEquals(listOf(130.0), serverAmounts())
    }

    @Test
    fun changesOfAnotherClientArriveOnPull() = runBlocking {
        // The expense is pushed first so that the other client can see and delete it.
        val id = newExpense(100.0)
        assertTrue(sync.syncNow())
        val other = otherClient()
        val month = other.getMonths().single()
        val remote = other.getExpenses(month.id).single()
        other.deleteExpense(remote.id)
        other.createExpense(ExpenseRequest(month.id, remote.categoryId, 40.0, "2024-05-04"))

        // The pull applies both the remote delete and the remote insert: only the 40.0 expense
        // remains locally, and the old local id is gone.
        assertTrue(sync.syncNow())
        val local = koin.get<ExpenseRepository>()
            .getExpensesByMonth(koin.get<MonthRepository>().getOrCreateLocalMonth(user, 2024, 5).localId).getOrNull()!!
        assertEquals(listOf(40.0), local.map { it.amount })
        assertFalse(local.any { it.id == id })
        // The stored deleted-records cursor has moved past the delete, so asking the server from
        // it returns nothing.
        val cursor = koin.get<SyncStateStorage>().getDeletedCursor(user)
        assertTrue(cursor != null && other.getDeletedRecords(cursor).isEmpty())
    }

    @Test
    fun monthDeletedByRestoreElsewhereIsDroppedLocally() = runBlocking {
        newExpense(100.0)
        assertTrue(sync.syncNow())
        val other = otherClient()
        // The backup is taken before June exists, so restoring it later removes June on the
        // server.
        val backup = other.createManualBackup()
        val june = other.ensureMonth(2024, 6)
        other.createExpense(ExpenseRequest(june.id, other.getCategories().first().id, 40.0, "2024-06-01"))
        assertTrue(sync.syncNow())
        val months = koin.get<MonthDao>()
        assertNotNull(months.getByYearMonth(user, 2024, 6))

        // The next sync must notice that the month vanished on the server and drop it locally.
        other.restoreBackup(backup.id, "ВОССТАНОВИТЬ")
        assertTrue(sync.syncNow())
        assertNull(months.getByYearMonth(user, 2024, 6))
    }

    @Test
    fun changeMadeBeforeTheSocketOpensArrivesWhenItConnects() = runBlocking {
        // The category is created on the server before the socket starts. It must reach the local
        // DAO once WebSocketService connects, with no call to syncNow.
        otherClient().createCategory(CategoryRequest("Книги"))
        koin.get<WebSocketService>().start()
        // Polls every 100 ms for up to 10 s. On timeout withTimeoutOrNull returns null, which
        // fails the assertion below.
        val arrived = withTimeoutOrNull(10_000) {
            while (koin.get<CategoryDao>().getByName(user, "Книги") == null) delay(100)
        }
        assertNotNull(arrived)
    }
}
