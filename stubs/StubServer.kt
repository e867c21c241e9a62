// Server stand-in for local runs and tests (the real server cannot be had): start, HTTP routes and websocket.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.jalretec.finkeeper.data.model.*
import ru.jalretec.finkeeper.data.repository.DataChangedEvent

val J = Json { ignoreUnknownKeys = true; encodeDefaults = true }
inline fun <reified T> js(v: T): String = J.encodeToString(v)
const val OK = """{"success":true}"""

@Serializable
data class ErrorReply(val error: String, val code: String? = null)

class StubServer internal constructor(private val server: EmbeddedServer<*, *>, val port: Int) {
    fun stop() = server.stop(100, 1000)
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("FINKEEPER_STUB_PORT")?.toIntOrNull() ?: 8080
    val s = startStubServer(port)
    println("FinKeeper stand-in server: http://127.0.0.1:${s.port}")
    Thread.currentThread().join()
}

/** Port 0 picks a free port; the chosen one is in [StubServer.port]. */
fun startStubServer(port: Int): StubServer {
    val api = Api(StubState())
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing { with(api) { routes() } }
    }.start(wait = false)
    api.st.port = runBlocking { server.engine.resolvedConnectors().first().port }
    return StubServer(server, api.st.port)
}

/** One request; [event] ("entity/action") goes to the user's sockets when the handler succeeds. */
class Ctx(val call: ApplicationCall, val st: StubState, private val acc: Account?, val text: String, var event: String?) {
    val a get() = acc!!
    val d get() = a.data
    fun id(name: String = "id") = call.parameters[name]?.toIntOrNull() ?: notFound()
    fun month() = d.month(id())
    fun q(name: String) = call.request.queryParameters[name]?.toIntOrNull() ?: fail(400, "Не указан параметр $name", "BAD_REQUEST")
    inline fun <reified T> body(): T = J.decodeFromString(text)

    /** Idempotency-Key: the same key and body give the first reply again; another body is refused. */
    inline fun <reified R> create(make: () -> R): String {
        val key = call.request.headers["Idempotency-Key"]?.let { "${a.id} ${call.request.path()} $it" } ?: return js(make())
        st.idempotency[key]?.let { (body, reply) ->
            if (body != text) fail(409, "Ключ идемпотентности уже использован с другим запросом", "IDEMPOTENCY_KEY_REUSED")
            event = null
            return reply
        }
        return js(make()).also { st.idempotency[key] = text to it }
    }

    fun <T> remove(list: MutableList<T>, type: String, idOf: (T) -> Int): String {
        val id = id()
        list.removeAt(list.index { idOf(it) == id })
        a.logDeleted(type, id)
        d.autoCreated.removeAll { it.createdRecordType == type && it.createdRecordId == id }
        return OK
    }
}

class Api(val st: StubState) {
    private val sockets = HashMap<Int, MutableSet<Pair<String?, WebSocketSession>>>()

    private fun Route.on(m: HttpMethod, path: String, event: String? = null, auth: Boolean = true, h: Ctx.() -> String) =
        route(path, m) {
            handle {
                val h = call.request.headers
                val text = if ((h["Content-Length"]?.toLongOrNull() ?: 0) > 0 || h["Transfer-Encoding"] != null) call.receiveText() else ""
                val (status, out) = try {
                    synchronized(st) {
                        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")
                        val acc = if (!auth) null else st.byAccess(token)
                            ?: fail(401, "Сессия истекла, войдите снова", "TOKEN_EXPIRED")
                        val c = Ctx(call, st, acc, text, event)
                        val out = c.h()
                        c.event?.split('/')?.let { (entity, action) ->
                            val frame = js(DataChangedEvent("data_changed", entity, action))
                            // Only the user's other connections: not the socket opened with this request's token.
                            sockets[acc!!.id]?.forEach { (t, s) -> if (t != token) s.outgoing.trySend(Frame.Text(frame)) }
                        }
                        HttpStatusCode.OK to out
                    }
                } catch (f: Fail) {
                    HttpStatusCode.fromValue(f.status) to js(ErrorReply(f.message!!, f.code))
                } catch (e: IllegalArgumentException) {
                    HttpStatusCode.BadRequest to js(ErrorReply("Некорректный запрос: ${e.message}", "BAD_REQUEST"))
                }
                call.respondText(out, ContentType.Application.Json, status)
            }
        }

    fun Route.routes() {
        val get = HttpMethod.Get; val post = HttpMethod.Post; val put = HttpMethod.Put; val delete = HttpMethod.Delete
        on(post, "/api/auth/register", auth = false) { js(st.register(body())) }
        on(post, "/api/auth/login", auth = false) { js(st.login(body())) }
        on(post, "/api/auth/refresh", auth = false) { js(st.refresh(body())) }
        on(get, "/api/auth/me") { js(a.user()) }
        on(get, "/api/auth/social/providers", auth = false) { js(st.providers) }
        on(post, "/api/auth/social/{provider}/start", auth = false) {
            body<NativeSocialAuthStartRequest>()
            js(st.socialStart(call.parameters["provider"]!!))
        }
        on(post, "/api/auth/social/exchange", auth = false) { js(st.socialExchange(body())) }
        on(post, "/api/auth/password-recovery", auth = false) { js(st.recover(body())) }
        on(post, "/api/auth/password-recovery/confirm", auth = false) { js(st.confirmRecovery(body())) }
        get("/social/authorize") {
            val ok = synchronized(st) { st.socialApprove(call.request.queryParameters["code"]) }
            val msg = if (ok) "Вход подтверждён" else "Код входа не найден"
            call.respondText("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FinKeeper</title></head>" +
                "<body><h2>$msg</h2><p>Вернитесь в приложение.</p></body></html>", ContentType.Text.Html,
                if (ok) HttpStatusCode.OK else HttpStatusCode.NotFound)
        }

        on(put, "/api/user/username", "user/update") { js(st.rename(a, body<UpdateUsernameRequest>().newUsername)) }
        on(put, "/api/user/email", "user/update") { js(st.setEmail(a, body<UpdateUserEmailRequest>().email)) }
        on(delete, "/api/user/email", "user/update") { js(st.clearEmail(a)) }
        on(post, "/api/user/email/verification") { js(st.requestVerification(a)) }
        on(post, "/api/user/email/verification/confirm", "user/update") {
            js(st.confirmVerification(body<EmailVerificationConfirmRequest>().token))
        }
        on(put, "/api/user/password") { st.setPassword(a, body()); OK }

        on(get, "/api/months") { js(d.months.sortedWith(compareBy({ it.year }, { it.month }))) }
        on(post, "/api/months/ensure", "month/create") {
            val r = body<EnsureMonthRequest>()
            val (m, created) = d.ensureMonth(r.year, r.month)
            if (!created) event = null
            js(m)
        }
        on(get, "/api/months/{id}/summary") { js(d.summary(month())) }
        on(get, "/api/trend") { js(d.trend()) }
        on(get, "/api/balance/cumulative") { js(CumulativeBalanceResponse(d.cumulative(q("year"), q("month")))) }

        on(get, "/api/categories") { js(d.categories.sortedBy { it.sortOrder }) }
        on(post, "/api/categories", "category/create") { create { d.saveCategory(null, body()) } }
        on(put, "/api/categories/reorder", "category/update") { d.reorder(body<ReorderCategoriesRequest>().ids, true); OK }
        on(put, "/api/categories/{id}", "category/update") { js(d.saveCategory(id(), body())) }
        on(delete, "/api/categories/{id}", "category/delete") {
            val i = d.categories.index { it.id == id() }
            d.categories[i] = d.categories[i].copy(isActive = 0, updatedAt = now())
            OK
        }

        on(get, "/api/income-sources") { js(d.sources.sortedBy { it.sortOrder }) }
        on(post, "/api/income-sources", "income_source/create") { create { d.saveSource(null, body()) } }
        on(put, "/api/income-sources/reorder", "income_source/update") { d.reorder(body<ReorderIncomeSourcesRequest>().ids, false); OK }
        on(put, "/api/income-sources/{id}", "income_source/update") { js(d.saveSource(id(), body())) }
        on(delete, "/api/income-sources/{id}", "income_source/delete") {
            val i = d.sources.index { it.id == id() }
            d.sources[i] = d.sources[i].copy(isActive = 0, updatedAt = now())
            OK
        }

        on(get, "/api/months/{id}/expenses") { val m = month(); js(d.expenses.filter { it.monthId == m.id }.map(d::withCategory)) }
        on(post, "/api/expenses", "expense/create") { create { d.addExpense(body()) } }
        on(put, "/api/expenses/{id}", "expense/update") { js(d.updateExpense(id(), body())) }
        on(delete, "/api/expenses/{id}", "expense/delete") { remove(d.expenses, "expense") { it.id } }

        on(get, "/api/months/{id}/incomes") { val m = month(); js(d.incomes.filter { it.monthId == m.id }) }
        on(post, "/api/incomes", "income/create") { create { d.addIncome(body()) } }
        on(put, "/api/incomes/{id}", "income/update") { js(d.updateIncome(id(), body())) }
        on(delete, "/api/incomes/{id}", "income/delete") { remove(d.incomes, "income") { it.id } }

        on(get, "/api/months/{id}/budgets") { val m = month(); js(d.budgets.filter { it.monthId == m.id }) }
        on(put, "/api/budgets", "budget/update") { js(d.setBudget(body())) }

        on(get, "/api/savings/goals") { js(d.goals.sortedBy { it.id }) }
        on(post, "/api/savings/goals", "savings_goal/create") { create { d.saveGoal(null, body()) } }
        on(put, "/api/savings/goals/{id}", "savings_goal/update") { js(d.saveGoal(id(), body())) }
        on(delete, "/api/savings/goals/{id}", "savings_goal/delete") {
            val g = d.goals[d.goals.index { it.id == id() }]
            if (g.currentAmount > 0) fail(409, "Нельзя удалить цель, на которой есть деньги", "SAVINGS_GOAL_NOT_EMPTY")
            d.transactions.filter { it.goalId == g.id }.forEach { a.logDeleted("savings_transaction", it.id) }
            d.transactions.removeAll { it.goalId == g.id }
            remove(d.goals, "savings_goal") { it.id }
        }
        on(get, "/api/savings/transactions") { js(d.transactions.sortedBy { it.id }) }
        on(post, "/api/savings/transactions", "savings_transaction/create") { create { d.addTransaction(body()) } }

        val planned = "/api/months/{id}/planned/{type}/{templateId}"
        on(get, "/api/months/{id}/planned") { js(d.planned(month())) }
        on(put, planned, "planned_override/update") { js(d.setOverride(month(), call.parameters["type"]!!, id("templateId"), body())) }
        on(delete, planned, "planned_override/delete") { d.resetOverride(month(), call.parameters["type"]!!, id("templateId")); OK }
        on(post, "$planned/confirm", "planned_override/create") {
            val type = call.parameters["type"]!!
            js(d.confirm(month(), type, id("templateId"))).also { event = (if (type == "category") "expense" else "income") + "/create" }
        }

        on(get, "/api/deleted") {
            val since = call.request.queryParameters["since"]
            js(a.deleted.filter { since == null || it.deletedAt > since })
        }

        on(get, "/api/backups") { js(BackupListResponse(a.backups.map { it.first }.reversed())) }
        on(post, "/api/backups", "backup/create") { js(a.backup()) }
        on(post, "/api/backups/{id}/restore", "backup/restore") { js(a.restore(id(), body<RestoreBackupRequest>().confirmationText)) }

        webSocket("/ws") {
            val token = call.request.queryParameters["token"]
            val acc = synchronized(st) { st.byAccess(token) }
                ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "TOKEN_EXPIRED"))
            val socket = token to this
            synchronized(st) { sockets.getOrPut(acc.id) { mutableSetOf() } += socket }
            try {
                for (frame in incoming) Unit
            } finally {
                synchronized(st) { sockets[acc.id]?.remove(socket) }
            }
        }
    }
}
