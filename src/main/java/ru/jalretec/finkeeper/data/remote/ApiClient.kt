/*
 * Turns typed suspend calls into JSON HTTP requests against the server address taken from
 * TokenStorage, and decodes the replies into model classes. Each public endpoint goes through
 * call, which encodes the body, then send, which decides whether to attach the bearer token and
 * handles the single 401 retry, then exchange, which performs the request and records reachability
 * in ServerLinkState. Non-2xx replies become an ApiException built by apiError. Token refreshes
 * run one at a time under refreshMutex, and session endings are published on authEvents.
 */
package ru.jalretec.finkeeper.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import ru.jalretec.finkeeper.data.model.*
import ru.jalretec.finkeeper.data.network.ServerLinkState

/**
 * REST client of the server. A 401 on a call made with an access token is answered by one token
 * refresh and one retry; a refused refresh ends the session (SessionExpired).
 */
class ApiClient(
    private val tokenStorage: TokenStorage,
    private val serverLinkState: ServerLinkState,
    timeouts: ApiTimeouts = ApiTimeouts(),
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the models lack; encodeDefaults sends properties
     * even when they hold their default value.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val client: HttpClient = HttpClient(CIO) {
        // Non-2xx replies don't throw here, so send can inspect a 401 for the retry and apiError
        // can read the error body.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        // All three limits come from the ApiTimeouts given once at construction and apply to every
        // call of this client.
        install(HttpTimeout) {
            requestTimeoutMillis = timeouts.requestMillis
            connectTimeoutMillis = timeouts.connectMillis
            socketTimeoutMillis = timeouts.socketMillis
        }
    }

    /**
     * No replay, so only collectors present at emit time see an event; tryEmit never suspends, the
     * 8-slot buffer holds events for slow collectors, and with no collector the event is dropped.
     */
    private val _authEvents = MutableSharedFlow<AuthSessionEvent>(extraBufferCapacity = 8)
    val authEvents: SharedFlow<AuthSessionEvent> = _authEvents.asSharedFlow()
    /**
     * Makes refreshTokens run one at a time; together with the token check inside it, parallel
     * calls that failed with the same token cause a single refresh.
     */
    private val refreshMutex = Mutex()

    /**
     * Server address with surrounding whitespace and all trailing slashes removed, so appending a
     * path that starts with '/' never gives a double slash at the join.
     */
    fun baseUrl(): String = tokenStorage.getServerUrl().trim().trimEnd('/')

    /**
     * Local only: TokenStorage drops the tokens and the user id and LoggedOut is published; no
     * request goes to the server.
     */
    fun logout() {
        tokenStorage.clearTokens()
        _authEvents.tryEmit(AuthSessionEvent.LoggedOut)
    }

    // Auth
    suspend fun register(username: String, password: String): AuthData =
        call<AuthData>(HttpMethod.Post, "/api/auth/register", RegisterRequest(username, password)).also(::saveSession)
    /**
     * register, login and exchangeSocialCode store the returned tokens and user id before handing
     * AuthData back; the other auth calls store nothing.
     */
    suspend fun login(username: String, password: String): AuthData =
        call<AuthData>(HttpMethod.Post, "/api/auth/login", LoginRequest(username, password)).also(::saveSession)
    /**
     * The only /api/auth path that is sent with the access token, through the ME check in send.
     */
    suspend fun getMe(): User = call(HttpMethod.Get, ME)
    suspend fun getSocialProviders(): List<SocialProvider> = call(HttpMethod.Get, "/api/auth/social/providers")
    /**
     * provider is URL-encoded, so characters such as '/' in it stay inside its one path segment.
     */
    suspend fun startSocialAuth(provider: String, request: NativeSocialAuthStartRequest): SocialAuthStartResponse =
        call(HttpMethod.Post, "/api/auth/social/${provider.encodeURLParameter()}/start", request)
    suspend fun exchangeSocialCode(request: SocialAuthExchangeRequest): AuthData =
        call<AuthData>(HttpMethod.Post, "/api/auth/social/exchange", request).also(::saveSession)
    suspend fun requestPasswordRecovery(email: String): PasswordRecoveryRequestResponse =
        call(HttpMethod.Post, "/api/auth/password-recovery", PasswordRecoveryRequest(email))
    suspend fun confirmPasswordRecovery(token: String, newPassword: String): PasswordRecoveryConfirmResponse =
        call(HttpMethod.Post, "/api/auth/password-recovery/confirm", PasswordRecoveryConfirmRequest(token, newPassword))

    // User
    suspend fun updateUsername(newUsername: String): User = call(HttpMethod.Put, "/api/user/username", UpdateUsernameRequest(newUsername))
    /**
     * Changing or clearing the email both return the updated user plus optional delivery and debug
     * details.
     */
    suspend fun updateUserEmail(email: String): UserEmailUpdateResponse = call(HttpMethod.Put, "/api/user/email", UpdateUserEmailRequest(email))
    suspend fun clearUserEmail(): UserEmailUpdateResponse = call(HttpMethod.Delete, "/api/user/email")
    suspend fun requestEmailVerification(): UserEmailVerificationRequestResponse = call(HttpMethod.Post, "/api/user/email/verification")
    suspend fun confirmEmailVerification(token: String): EmailVerificationResponse =
        call(HttpMethod.Post, "/api/user/email/verification/confirm", EmailVerificationConfirmRequest(token))
    /**
     * Unit result: call skips decoding, so an empty reply body is accepted.
     */
    suspend fun updatePassword(currentPassword: String, newPassword: String): Unit =
        call(HttpMethod.Put, "/api/user/password", UpdatePasswordRequest(currentPassword, newPassword))

    // Months
    suspend fun getMonths(): List<Month> = call(HttpMethod.Get, "/api/months")
    suspend fun ensureMonth(year: Int, month: Int): Month = call(HttpMethod.Post, "/api/months/ensure", EnsureMonthRequest(year, month))
    suspend fun getMonthSummary(monthId: Int): MonthSummary = call(HttpMethod.Get, "/api/months/$monthId/summary")
    suspend fun getTrend(): List<TrendItem> = call(HttpMethod.Get, "/api/trend")
    /**
     * The query is built straight from the two Ints, which need no URL encoding.
     */
    suspend fun getCumulativeBalance(year: Int, month: Int): CumulativeBalanceResponse =
        call(HttpMethod.Get, "/api/balance/cumulative?year=$year&month=$month")

    // Categories and income sources
    suspend fun getCategories(): List<Category> = call(HttpMethod.Get, "/api/categories")
    /**
     * Only the create calls take an idempotencyKey, sent as the Idempotency-Key header; updates,
     * deletes and reorders never send one.
     */
    suspend fun createCategory(request: CategoryRequest, idempotencyKey: String? = null): Category =
        call(HttpMethod.Post, "/api/categories", request, idempotencyKey)
    suspend fun updateCategory(id: Int, request: CategoryRequest): Category = call(HttpMethod.Put, "/api/categories/$id", request)
    /**
     * Delete and reorder calls return Unit, so their reply bodies are never parsed.
     */
    suspend fun deleteCategory(id: Int): Unit = call(HttpMethod.Delete, "/api/categories/$id")
    suspend fun reorderCategories(request: ReorderCategoriesRequest): Unit = call(HttpMethod.Put, "/api/categories/reorder", request)
    suspend fun getIncomeSources(): List<IncomeSource> = call(HttpMethod.Get, "/api/income-sources")
    suspend fun createIncomeSource(request: IncomeSourceRequest, idempotencyKey: String? = null): IncomeSource =
        call(HttpMethod.Post, "/api/income-sources", request, idempotencyKey)
    suspend fun updateIncomeSource(id: Int, request: IncomeSourceRequest): IncomeSource =
        call(HttpMethod.Put, "/api/income-sources/$id", request)
    suspend fun deleteIncomeSource(id: Int): Unit = call(HttpMethod.Delete, "/api/income-sources/$id")
    suspend fun reorderIncomeSources(request: ReorderIncomeSourcesRequest): Unit =
        call(HttpMethod.Put, "/api/income-sources/reorder", request)

    // Expenses, incomes, budgets
    suspend fun getExpenses(monthId: Int): List<Expense> = call(HttpMethod.Get, "/api/months/$monthId/expenses")
    suspend fun createExpense(request: ExpenseRequest, idempotencyKey: String? = null): Expense =
        call(HttpMethod.Post, "/api/expenses", request, idempotencyKey)
    suspend fun updateExpense(id: Int, request: UpdateExpenseRequest): Expense = call(HttpMethod.Put, "/api/expenses/$id", request)
    suspend fun deleteExpense(id: Int): Unit = call(HttpMethod.Delete, "/api/expenses/$id")
    suspend fun getIncomes(monthId: Int): List<Income> = call(HttpMethod.Get, "/api/months/$monthId/incomes")
    suspend fun createIncome(request: IncomeRequest, idempotencyKey: String? = null): Income =
        call(HttpMethod.Post, "/api/incomes", request, idempotencyKey)
    suspend fun updateIncome(id: Int, request: IncomeRequest): Income = call(HttpMethod.Put, "/api/incomes/$id", request)
    suspend fun deleteIncome(id: Int): Unit = call(HttpMethod.Delete, "/api/incomes/$id")
    suspend fun getBudgets(monthId: Int): List<Budget> = call(HttpMethod.Get, "/api/months/$monthId/budgets")
    suspend fun setBudget(request: BudgetRequest): Budget = call(HttpMethod.Put, "/api/budgets", request)

    // Savings
    suspend fun getSavingsGoals(): List<SavingsGoal> = call(HttpMethod.Get, "/api/savings/goals")
    suspend fun createSavingsGoal(request: SavingsGoalRequest, idempotencyKey: String? = null): SavingsGoal =
        call(HttpMethod.Post, "/api/savings/goals", request, idempotencyKey)
    suspend fun updateSavingsGoal(id: Int, request: SavingsGoalRequest): SavingsGoal = call(HttpMethod.Put, "/api/savings/goals/$id", request)
    suspend fun deleteSavingsGoal(id: Int): Unit = call(HttpMethod.Delete, "/api/savings/goals/$id")
    suspend fun getSavingsTransactions(): List<SavingsTransaction> = call(HttpMethod.Get, "/api/savings/transactions")
    suspend fun createSavingsTransaction(request: SavingsTransactionRequest, idempotencyKey: String? = null): SavingsTransaction =
        call(HttpMethod.Post, "/api/savings/transactions", request, idempotencyKey)

    // Planned operations
    suspend fun getPlannedState(monthId: Int): PlannedStateResponse = call(HttpMethod.Get, "/api/months/$monthId/planned")
    /**
     * The template is addressed in the path by its type and id; the override itself travels in the
     * body.
     */
    suspend fun setPlannedOverride(monthId: Int, templateType: String, templateId: Int, request: PlannedOverrideRequest): PlannedOverrideDto =
        call(HttpMethod.Put, "/api/months/$monthId/planned/$templateType/$templateId", request)
    suspend fun resetPlannedOverride(monthId: Int, templateType: String, templateId: Int): Unit =
        call(HttpMethod.Delete, "/api/months/$monthId/planned/$templateType/$templateId")
    /**
     * Confirmation sends no body; the reply decodes into AutoCreatedDto.
     */
    suspend fun confirmPlanned(monthId: Int, templateType: String, templateId: Int): AutoCreatedDto =
        call(HttpMethod.Post, "/api/months/$monthId/planned/$templateType/$templateId/confirm")

    // Sync and backups
    suspend fun getDeletedRecords(since: String?): List<DeletedRecord> =
        call(HttpMethod.Get, "/api/deleted" + (since?.let { "?since=" + it.encodeURLParameter() } ?: ""))
    suspend fun getBackupEntries(): BackupListResponse = call(HttpMethod.Get, "/api/backups")
    suspend fun createManualBackup(): BackupEntry = call(HttpMethod.Post, "/api/backups")
    suspend fun restoreBackup(backupId: Int, confirmationText: String): RestoreBackupResponse =
        call(HttpMethod.Post, "/api/backups/$backupId/restore", RestoreBackupRequest(confirmationText))

    /** Refreshes the tokens unless another call already replaced [usedToken]; a refused refresh ends the session. */
    internal suspend fun refreshTokens(usedToken: String? = tokenStorage.getAccessToken()) = refreshMutex.withLock {
        // Another caller already swapped the token while this one waited on the mutex, so send's
        // retry uses the new token without a second refresh. Example: two calls fail with token A;
        // the first refreshes to B, the second sees B differs from A and returns at once.
        if (tokenStorage.getAccessToken() != usedToken) return@withLock
        val refresh = tokenStorage.getRefreshToken()
        // A missing refresh token is handled like a refused refresh: status 401 with an empty
        // body, which clears the session below.
        val (status, text) = if (refresh == null) {
            HttpStatusCode.Unauthorized to ""
        } else {
            // Goes through exchange rather than send, so a 401 here cannot recurse into another
            // refresh; no bearer token or idempotency key is attached.
            exchange(HttpMethod.Post, "/api/auth/refresh", encode(RefreshTokenRequest(refresh)), null, null)
        }
        if (!status.isSuccess()) {
            // Only a 4xx means the server rejected the refresh token. Example: a 503 throws but
            // leaves storage untouched, while a 401 clears the tokens and emits SessionExpired
            // before throwing.
            if (status.value in 400..499) {
                tokenStorage.clearTokens()
                _authEvents.tryEmit(AuthSessionEvent.SessionExpired)
            }
            throw apiError(status, text)
        }
        // Stores the new token pair and rewrites the user id from the reply.
        saveSession(json.decodeFromString<AuthData>(text))
    }

    /**
     * Tokens are written before the user id; SyncService and WebSocketService act only when both a
     * positive user id and an access token are stored.
     */
    private fun saveSession(auth: AuthData) {
        tokenStorage.saveTokens(auth.accessToken, auth.refreshToken)
        tokenStorage.setUserId(auth.user.id.toLong())
    }

    /**
     * The reified T lets one function decode every reply type; a null body sends no payload.
     */
    private suspend inline fun <reified T> call(method: HttpMethod, path: String, body: Any? = null, idempotencyKey: String? = null): T {
        val text = send(method, path, body?.let(::encode), idempotencyKey)
        // Unit results skip parsing, so empty bodies from deletes or reorders never fail decoding.
        return if (T::class == Unit::class) Unit as T else json.decodeFromString<T>(text)
    }

    private suspend fun send(method: HttpMethod, path: String, payload: String?, idempotencyKey: String?): String {
        // Paths under /api/auth/ go without a token, except ME; every other path carries the
        // current access token when one is stored.
        val withToken = path == ME || !path.startsWith("/api/auth/")
        val token = if (withToken) tokenStorage.getAccessToken() else null
        var (status, text) = exchange(method, path, payload, idempotencyKey, token)
        // Retries only when a token was sent, so a 401 on an anonymous call such as a login with a
        // wrong password goes straight to apiError; the retry reads the token again because
        // refreshTokens may have replaced it.
        if (status == HttpStatusCode.Unauthorized && token != null) {
            // Throws when the refresh fails, so the retry below runs only after a refresh or after
            // another caller already replaced the token.
            refreshTokens(token)
            exchange(method, path, payload, idempotencyKey, tokenStorage.getAccessToken()).let { status = it.first; text = it.second }
        }
        // A second 401 after the retry is not refreshed again and ends as an ApiException.
        if (!status.isSuccess()) throw apiError(status, text)
        return text
    }

    private suspend fun exchange(
        method: HttpMethod,
        path: String,
        payload: String?,
        idempotencyKey: String?,
        token: String?,
    ): Pair<HttpStatusCode, String> = try {
        // The full URL is rebuilt for each request from baseUrl, so a changed server address takes
        // effect on the next call.
        val response = client.request(baseUrl() + path) {
            this.method = method
            token?.let { bearerAuth(it) }
            idempotencyKey?.let { header("Idempotency-Key", it) }
            // The payload is already JSON text, so it is sent as-is with a JSON content type and
            // skips ContentNegotiation.
            payload?.let { setBody(TextContent(it, ContentType.Application.Json)) }
        }
        // Any HTTP answer, even a 500, counts as reachable.
        serverLinkState.markReachable()
        response.status to response.bodyAsText()
    } catch (e: Exception) {
        // Only I/O failures and unresolved host names mark the server unreachable; other errors
        // are rethrown without touching the link state.
        if (e is IOException || e is UnresolvedAddressException) serverLinkState.markUnreachable()
        throw e
    }

    private fun encode(body: Any): String = json.encodeToString(json.serializersModule.serializer(body.javaClass), body)

    /**
     * Builds the exception from the reply body when it is JSON and falls back to status-based text
     * otherwise.
     */
    private fun apiError(status: HttpStatusCode, text: String): ApiException {
        val body = runCatching { json.parseToJsonElement(text) }.getOrNull()
        // Reads a top-level string field; a body that is not an object, a missing key, a
        // non-string value or unparsable text gives null.
        fun field(name: String) = ((body as? JsonObject)?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A non-blank server error wins; otherwise the status picks the text. Example: 503 with
        // body {"error":""} skips the blank error and gives the 5xx text with 503 appended.
        val message = field("error")?.takeIf { it.isNotBlank() } ?: when (status.value) {
            401 -> "Требуется вход в аккаунт"
            404 -> "Запись не найдена"
            in 500..599 -> "Сервер временно недоступен (${status.value})"
            else -> "Ошибка запроса (${status.value})"
        }
        // Passes the status, the chosen message, the optional code field and the parsed body,
        // which is null when the reply was not JSON.
        return ApiException(status.value, message, field("code"), body)
    }

    private companion object {
        /**
         * Needs a token even though it lives under /api/auth/.
         */
        const val ME = "/api/auth/me"
    }
}
