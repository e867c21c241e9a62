/*
 * Builds the app's object graph for Koin. TokenStorage, ServerLinkState and ApiClient form the
 * base. One DAO per table sits over a single shared database, and repositories pair those DAOs
 * with the ApiClient and TokenStorage. A SyncManager draws on nearly all DAOs and repositories,
 * and ViewModels and services sit on top of these same singletons. Each dependency is resolved by
 * type through get(), so the order of declarations does not matter, and Koin builds each single on
 * first request.
 */
package ru.jalretec.finkeeper.di

import org.koin.dsl.module

import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.local.dao.AutoCreatedDao
import ru.jalretec.finkeeper.data.local.dao.BudgetDao
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseDao
import ru.jalretec.finkeeper.data.local.dao.IncomeDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.PlannedOverrideDao
import ru.jalretec.finkeeper.data.local.dao.SavingsGoalDao
import ru.jalretec.finkeeper.data.local.dao.SavingsTransactionDao
import ru.jalretec.finkeeper.data.local.dao.SyncQueueDao
import ru.jalretec.finkeeper.data.local.dao.UserDao
import ru.jalretec.finkeeper.data.local.database.DatabaseProvider
import ru.jalretec.finkeeper.data.network.NetworkMonitor
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.SecureTokenStorage
import ru.jalretec.finkeeper.data.remote.SocialAuthLauncher
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.SyncService
import ru.jalretec.finkeeper.data.repository.SyncStateStorage
import ru.jalretec.finkeeper.data.repository.WebSocketService
import ru.jalretec.finkeeper.data.repository.budget.BudgetRepository
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsGoalRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository
import ru.jalretec.finkeeper.ui.viewmodel.AuthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.CategoriesViewModel
import ru.jalretec.finkeeper.ui.viewmodel.DashboardViewModel
import ru.jalretec.finkeeper.ui.viewmodel.MonthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SavingsViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SettingsViewModel

/**
 * A type requested through get() without a definition in this block, such as DatabaseProvider or
 * NetworkMonitor, must be registered in the same running Koin application. Otherwise get() throws
 * when the definition that needs it is first built.
 */
val appModule = module {

    // Being a single, this one TokenStorage is handed to ApiClient, SyncStateStorage, every
    // repository, the ViewModels and both services. Login state written through any of them is
    // therefore read by all the others.
    single { TokenStorage(secureStorage = get()) }
    // ServerLinkState is shared by the ApiClient, the ViewModels and SyncService, so they all read
    // and update the same instance.
    single { ServerLinkState() }
    single { ApiClient(tokenStorage = get(), serverLinkState = get()) }

    // SyncStateStorage receives the same TokenStorage instance as ApiClient.
    single { SyncStateStorage(tokenStorage = get()) }

    // Локальные DAO (не требуют ApiClient)
    single { UserDao(get<DatabaseProvider>().database) }
    // The explicit type argument is needed because get() is followed by a property access, which
    // leaves Koin nothing to infer the type from. Every DAO wraps the same database object from
    // the one DatabaseProvider.
    single { CategoryDao(get<DatabaseProvider>().database) }
    single { IncomeSourceDao(get<DatabaseProvider>().database) }
    single { MonthDao(get<DatabaseProvider>().database) }
    single { IncomeDao(get<DatabaseProvider>().database) }
    single { ExpenseDao(get<DatabaseProvider>().database) }
    single { BudgetDao(get<DatabaseProvider>().database) }
    single { SavingsGoalDao(get<DatabaseProvider>().database) }
    single { SavingsTransactionDao(get<DatabaseProvider>().database) }
    single { SyncQueueDao(get<DatabaseProvider>().database) }
    single { PlannedOverrideDao(get<DatabaseProvider>().database) }
    single { AutoCreatedDao(get<DatabaseProvider>().database) }

    // Репозитории
    single { CategoryRepository(categoryDao = get(), apiClient = get(), tokenStorage = get()) }
    // Each repository is built from the DAO singletons plus the shared ApiClient and TokenStorage.
    // Two repositories that take the same DAO, such as monthDao, therefore work on one instance.
    single { IncomeSourceRepository(incomeSourceDao = get(), apiClient = get(), tokenStorage = get()) }
    single { IncomeRepository(incomeDao = get(), monthDao = get(), incomeSourceDao = get(), apiClient = get(), tokenStorage = get()) }
    single { ExpenseRepository(expenseDao = get(), monthDao = get(), categoryDao = get(), apiClient = get(), tokenStorage = get()) }
    single { MonthRepository(monthDao = get(), apiClient = get(), tokenStorage = get()) }
    single { BudgetRepository(budgetDao = get(), monthDao = get(), categoryDao = get(), apiClient = get(), tokenStorage = get()) }
    // The named argument only selects the constructor parameter. get() still resolves by that
    // parameter's declared type, so txDao here is the SavingsTransactionDao singleton.
    single { SavingsGoalRepository(savingsGoalDao = get(), apiClient = get(), tokenStorage = get(), txDao = get()) }
    single { SavingsTransactionRepository(txDao = get(), goalDao = get(), apiClient = get(), tokenStorage = get(), monthDao = get()) }
    single {
        PlannedRepository(
            categoryDao = get(),
            incomeSourceDao = get(),
            monthDao = get(),
            overrideDao = get(),
            autoCreatedDao = get(),
            apiClient = get(),
            tokenStorage = get(),
        )
    }

    // SyncManager — менеджер синхронизации
    single {
        // SyncManager takes DAOs and repositories directly, while no repository constructor here
        // takes a SyncManager. This keeps the graph free of cycles that Koin could not resolve.
        SyncManager(
            queueDao = get(),
            categoryDao = get(),
            incomeSourceDao = get(),
            incomeDao = get(),
            expenseDao = get(),
            budgetDao = get(),
            savingsGoalDao = get(),
            txDao = get(),
            monthDao = get(),
            apiClient = get(),
            categoryRepository = get(),
            incomeSourceRepository = get(),
            monthRepository = get(),
            incomeRepository = get(),
            expenseRepository = get(),
            budgetRepository = get(),
            savingsGoalRepository = get(),
            txRepository = get(),
            plannedRepository = get(),
            plannedOverrideDao = get(),
            syncStateStorage = get(),
            tokenStorage = get(),
        )
    }

    // ViewModels
    factory { AuthViewModel(apiClient = get(), tokenStorage = get(), socialAuthLauncher = get(), analyticsTracker = get()) }
    // factory returns a new ViewModel on each request, whereas the SyncManager, repositories and
    // ServerLinkState they receive are the shared singletons. Two screens therefore see the same
    // sync and link state.
    factory { DashboardViewModel(monthRepository = get(), goalRepository = get(), expenseRepository = get(), incomeRepository = get(), budgetRepository = get(), categoryRepository = get(), plannedRepository = get(), apiClient = get(), tokenStorage = get(), syncManager = get(), savingsTxRepository = get(), serverLinkState = get()) }
    factory { MonthViewModel(monthRepository = get(), incomeRepository = get(), expenseRepository = get(), categoryRepository = get(), budgetRepository = get(), incomeSourceRepository = get(), plannedRepository = get(), tokenStorage = get(), syncManager = get(), savingsRepository = get(), serverLinkState = get(), analyticsTracker = get()) }
    factory { CategoriesViewModel(categoryRepository = get(), incomeSourceRepository = get(), tokenStorage = get(), syncManager = get(), serverLinkState = get(), analyticsTracker = get()) }
    factory { SavingsViewModel(goalRepository = get(), txRepository = get(), monthRepository = get(), tokenStorage = get(), syncManager = get(), serverLinkState = get(), analyticsTracker = get()) }
    factory { SettingsViewModel(apiClient = get(), syncManager = get(), networkMonitor = get(), analyticsTracker = get()) }

    // Сервисы
    single { SyncService(networkMonitor = get(), syncManager = get(), monthDao = get(), tokenStorage = get(), serverLinkState = get(), analyticsTracker = get()) }
    // WebSocketService gets the same SyncManager and TokenStorage instances as SyncService and the
    // ViewModels.
    single { WebSocketService(tokenStorage = get(), syncManager = get()) }
}
