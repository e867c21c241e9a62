package ru.jalretec.finkeeper.ui.viewmodel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Выполняет локальную загрузку данных.
 *
 * Отменяет предыдущую загрузку и публикует локальные данные;
 * ошибки, кроме отмены, передаются в reportLoadFailure.
 */
internal suspend fun CategoriesViewModel.runLocalLoad(previous: Job?) {
    // Waits for the previous load to finish cancelling, so two loads never publish at once.
    previous?.cancelAndJoin()
    try {
        publishLocalData()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a load failure.
        throw e
    } catch (e: Exception) {
        reportLoadFailure(e)
    }
}
