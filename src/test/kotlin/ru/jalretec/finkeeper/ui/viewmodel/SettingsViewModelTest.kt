/*
 * Checks SettingsViewModel against a live test server: password, username and email changes with
 * email verification, then backups, restore with a confirmation word, and the pending-sync count.
 * Account actions report the new User through the passed callback, which stores it in user. Waits
 * on the state flow time out after 10 s.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.model.User
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.startTestKoin

class SettingsViewModelTest {
    private val env = startTestKoin(withServer = true)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    private suspend fun SettingsViewModel.await(check: (SettingsState) -> Boolean) = withTimeout(10_000) { state.first(check) }

    @Test
    fun accountChanges() = runBlocking {
        val api = koin.get<ApiClient>()
        api.register("sofia", "secret1")
        val vm = koin.get<SettingsViewModel>()
        var user: User? = null
        val onUser = { u: User -> user = u }

        // A wrong current password sets the error and the right one clears it. The new password
        // then works for login under the new username.
        vm.updatePassword("wrong", "newpass1").join()
        assertEquals("Неверный текущий пароль", vm.state.value.error)
        vm.updatePassword("secret1", "newpass1").join()
        assertNull(vm.state.value.error)
        vm.updateUsername("sonya", onUser).join()
        assertEquals("sonya", user?.username)
        assertEquals("sonya", api.login("sonya", "newpass1").user.username)

        // A new email starts unverified. The verification token comes back in state as
        // emailDebugToken, and confirming it marks the email verified.
        vm.updateEmail("sonya@example.com", onUser).join()
        assertEquals(false, user?.emailVerified)
        vm.requestEmailVerification().join()
        val token = vm.state.value.emailDebugToken
        assertNotNull(token)
        vm.confirmEmailVerification(token!!, onUser).join()
        assertEquals(true, user?.emailVerified)
        // Clearing the email reports a user with no email.
        vm.clearEmail(onUser).join()
        assertNull(user?.email)
    }

    @Test
    fun backupRestoreAndPendingCount() = runBlocking {
        val uid = koin.get<ApiClient>().register("petr", "secret1").user.id.toLong()
        val categories = koin.get<CategoryRepository>()
        val vm = koin.get<SettingsViewModel>()
        categories.createCategory("Еда", uid, false, null, null, false)
        // The first category is synced before the backup, so the backup holds it; the second is
        // synced after, so the backup lacks it.
        vm.syncNow().join()
        vm.createBackup().join()
        val backup = vm.state.value.backups.single()
        categories.createCategory("Кафе", uid, false, null, null, false)
        vm.syncNow().join()
        // pendingCount is updated asynchronously, so the test waits for it to reach 0.
        assertEquals(0L, vm.await { it.pendingCount == 0L }.pendingCount)

        // A wrong confirmation word is refused with an error and both categories stay. The right
        // word restores, after which only the backed-up category is left locally.
        vm.restoreBackup(backup.id, "нет").join()
        assertNotNull(vm.state.value.error)
        assertEquals(2, categories.getAllCategories(uid).getOrNull()!!.size)
        vm.restoreBackup(backup.id, "ВОССТАНОВИТЬ").join()
        assertNull(vm.state.value.error)
        assertEquals(listOf("Еда"), categories.getAllCategories(uid).getOrNull()!!.map { it.name })

        // With the server out of reach the change waits in the queue until a manual sync.
        koin.get<ServerLinkState>().markUnreachable()
        categories.createCategory("Такси", uid, false, null, null, false)
        // The queued create shows up as one pending change.
        assertEquals(1L, vm.await { it.pendingCount == 1L }.pendingCount)
        vm.syncNow().join()
        // The manual sync records a success time with no sync error.
        assertTrue(vm.await { it.pendingCount == 0L && it.lastSuccessfulSyncAt != null }.syncError == null)
        // Inactive categories are filtered out before comparing names.
        assertEquals(setOf("Еда", "Такси"), koin.get<ApiClient>().getCategories().filter { it.isActive == 1 }.map { it.name }.toSet())
    }
}
