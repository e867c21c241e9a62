/*
 * Loads one type of a user's categories from categoryDao and maps them to Category models,
 * returning the list or any exception wrapped in a Result.
 */
package ru.jalretec.finkeeper.data.repository.category

import java.util.concurrent.CancellationException
import ru.jalretec.finkeeper.data.model.Category
import ru.jalretec.finkeeper.data.repository.Result

internal suspend fun CategoryRepository.getCategoriesByTypeBody(
    type: String,
    userId: Long
): Result<List<Category>> {
    return try {
        // Only "expense" and "income" reach the DAO; any other string, including a different
        // letter case, gives a successful empty list, not an error.
        val localCategories = when (type) {
            "expense" -> categoryDao.getExpenseCategories(userId)
            "income" -> categoryDao.getIncomeCategories(userId)
            else -> emptyList()
        }
        // Stored hundredths are divided by 100.0, so 2550 becomes 25.5, and a null amount stays
        // null.
        val categories = localCategories.map { local ->
            Category(
                id = local.id.toInt(),
                userId = local.userId.toInt(),
                name = local.name,
                sortOrder = local.sortOrder.toInt(),
                isActive = local.isActive.toInt(),
                isFixed = local.isFixed.toInt(),
                fixedAmount = local.fixedAmount?.let { it / 100.0 },
                autoDay = local.autoDay?.toInt(),
                requireConfirm = local.requireConfirm.toInt()
            )
        }
        Result.success(categories)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.error(e)
    }
}
