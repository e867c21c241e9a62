// Server stand-in for local runs and tests (the real server cannot be had): its in-memory state and rules.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import ru.jalretec.finkeeper.data.model.*

class Fail(val status: Int, msg: String, val code: String? = null) : Exception(msg)

fun fail(status: Int, msg: String, code: String? = null): Nothing = throw Fail(status, msg, code)
fun notFound(): Nothing = fail(404, "Запись не найдена", "RECORD_NOT_FOUND")

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val ids = AtomicInteger()
private val random = SecureRandom()
const val ACCESS_TTL_MS = 15 * 60_000L
const val PIGGY_BANK = "Пополнение копилки"
private val NOT_SENT = EmailDeliveryStatus(false, "Локальный сервер не отправляет письма")

fun nextId() = ids.incrementAndGet()
fun now(): String = ISO.format(Instant.now())
fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun sha(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

fun <T> MutableList<T>.index(p: (T) -> Boolean): Int = indexOfFirst(p).takeIf { it >= 0 } ?: notFound()
fun <T> MutableList<T>.put(v: T, p: (T) -> Boolean) { val i = indexOfFirst(p); if (i >= 0) set(i, v) else add(v) }
fun checkAmount(v: Double) { if (!(v > 0)) fail(400, "Сумма должна быть больше нуля", "INVALID_AMOUNT") }

private class Tpl(val type: String, val id: Int, val amount: Double, val day: Int?)

/** One user's records; the models are immutable, so copying the lists is a deep copy. */
class Data(
    val categories: MutableList<Category> = mutableListOf(),
    val sources: MutableList<IncomeSource> = mutableListOf(),
    val months: MutableList<Month> = mutableListOf(),
    val expenses: MutableList<Expense> = mutableListOf(),
    val incomes: MutableList<Income> = mutableListOf(),
    val budgets: MutableList<Budget> = mutableListOf(),
    val goals: MutableList<SavingsGoal> = mutableListOf(),
    val transactions: MutableList<SavingsTransaction> = mutableListOf(),
    val overrides: MutableList<Pair<Int, PlannedOverrideDto>> = mutableListOf(),
    val autoCreated: MutableList<AutoCreatedDto> = mutableListOf(),
) {
    fun copy(t: String? = null) = Data(
        categories.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        sources.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        months.toMutableList(),
        expenses.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        incomes.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        budgets.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        goals.mapTo(mutableListOf()) { if (t == null) it else it.copy(updatedAt = t) },
        transactions.toMutableList(), overrides.toMutableList(), autoCreated.toMutableList(),
    )

    fun ids() = mapOf(
        "category" to categories.map { it.id }, "income_source" to sources.map { it.id }, "month" to months.map { it.id },
        "expense" to expenses.map { it.id }, "income" to incomes.map { it.id }, "budget" to budgets.map { it.id },
        "savings_goal" to goals.map { it.id }, "savings_transaction" to transactions.map { it.id },
    )

    fun month(id: Int) = months.find { it.id == id } ?: notFound()

    fun ensureMonth(y: Int, m: Int): Pair<Month, Boolean> {
        if (m !in 1..12 || y !in 1900..3000) fail(400, "Некорректный месяц", "INVALID_MONTH")
        months.find { it.year == y && it.month == m }?.let { return it to false }
        return Month(nextId(), y, m).also { months += it } to true
    }

    private fun checkName(name: String, fixed: Int, amount: Double?, day: Int?): String {
        val n = name.trim()
        if (n.isEmpty()) fail(400, "Название не может быть пустым", "BLANK_NAME")
        if (n.equals(PIGGY_BANK, true)) fail(400, "Название «$n» зарезервировано", "RESERVED_NAME")
        if (fixed == 1 && (amount == null || amount <= 0)) fail(400, "Укажите сумму регулярной операции", "INVALID_AMOUNT")
        if (day != null && day !in 1..31) fail(400, "День должен быть от 1 до 31", "INVALID_DAY")
        return n
    }

    /** id == null creates (or reactivates an inactive one of the same name). */
    fun saveCategory(id: Int?, r: CategoryRequest): Category {
        val n = checkName(r.name, r.isFixed, r.fixedAmount, r.autoDay)
        val same = categories.find { it.name.equals(n, true) && it.id != id }
        if (same != null && (id != null || same.isActive == 1)) fail(409, "Категория «$n» уже существует", "DUPLICATE_NAME")
        val old = if (id != null) categories.find { it.id == id } ?: notFound() else same
        val fixed = r.isFixed == 1
        val c = Category(
            old?.id ?: nextId(), name = if (id == null) old?.name ?: n else n, type = r.type, isActive = if (id == null) 1 else r.isActive,
            sortOrder = r.sortOrder ?: old?.sortOrder?.takeIf { id != null } ?: ((categories.maxOfOrNull { it.sortOrder } ?: 0) + 1),
            isFixed = r.isFixed, fixedAmount = r.fixedAmount.takeIf { fixed }, autoDay = r.autoDay.takeIf { fixed },
            requireConfirm = if (fixed) r.requireConfirm else 0, updatedAt = now(),
        )
        categories.put(c) { it.id == c.id }
        return c
    }

    fun saveSource(id: Int?, r: IncomeSourceRequest): IncomeSource {
        val n = checkName(r.name, r.isFixed, r.fixedAmount, r.autoDay)
        val same = sources.find { it.name.equals(n, true) && it.id != id }
        if (same != null && (id != null || same.isActive == 1)) fail(409, "Источник «$n» уже существует", "DUPLICATE_NAME")
        val old = if (id != null) sources.find { it.id == id } ?: notFound() else same
        val fixed = r.isFixed == 1
        val s = IncomeSource(
            old?.id ?: nextId(), name = if (id == null) old?.name ?: n else n, isActive = if (id == null) 1 else r.isActive,
            sortOrder = r.sortOrder ?: old?.sortOrder?.takeIf { id != null } ?: ((sources.maxOfOrNull { it.sortOrder } ?: 0) + 1),
            isFixed = r.isFixed, fixedAmount = r.fixedAmount.takeIf { fixed }, autoDay = r.autoDay.takeIf { fixed },
            requireConfirm = if (fixed) r.requireConfirm else 0, updatedAt = now(),
        )
        sources.put(s) { it.id == s.id }
        return s
    }

    fun reorder(ids: List<Int>, categoriesNotSources: Boolean) = ids.forEachIndexed { i, id ->
        if (categoriesNotSources) categories.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            ?.let { categories[it] = categories[it].copy(sortOrder = i + 1, updatedAt = now()) }
        else sources.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            ?.let { sources[it] = sources[it].copy(sortOrder = i + 1, updatedAt = now()) }
    }

    fun withCategory(e: Expense) = e.copy(category = categories.find { it.id == e.categoryId })

    fun addExpense(r: ExpenseRequest): Expense {
        month(r.monthId); categories.index { it.id == r.categoryId }; checkAmount(r.amount)
        val e = Expense(nextId(), r.monthId, r.categoryId, r.amount, r.date, r.description, updatedAt = now())
        expenses += e
        return withCategory(e)
    }

    fun updateExpense(id: Int, r: UpdateExpenseRequest): Expense {
        val i = expenses.index { it.id == id }
        checkAmount(r.amount)
        expenses[i] = expenses[i].copy(amount = r.amount, description = r.comment, updatedAt = now())
        return withCategory(expenses[i])
    }

    fun addIncome(r: IncomeRequest): Income {
        month(r.monthId); sources.index { it.id == r.incomeSourceId }; checkAmount(r.amount)
        return Income(nextId(), r.monthId, r.incomeSourceId, r.amount, r.date, r.description, now()).also { incomes += it }
    }

    fun updateIncome(id: Int, r: IncomeRequest): Income {
        val i = incomes.index { it.id == id }
        month(r.monthId); sources.index { it.id == r.incomeSourceId }; checkAmount(r.amount)
        return Income(id, r.monthId, r.incomeSourceId, r.amount, r.date, r.description, now()).also { incomes[i] = it }
    }

    fun setBudget(r: BudgetRequest): Budget {
        month(r.monthId); categories.index { it.id == r.categoryId }
        if (r.limitAmount < 0) fail(400, "Лимит не может быть отрицательным", "INVALID_AMOUNT")
        val old = budgets.find { it.monthId == r.monthId && it.categoryId == r.categoryId }
        return Budget(old?.id ?: nextId(), r.monthId, r.categoryId, r.limitAmount, now()).also { b -> budgets.put(b) { it.id == b.id } }
    }

    fun saveGoal(id: Int?, r: SavingsGoalRequest): SavingsGoal {
        if (r.name.isBlank()) fail(400, "Название не может быть пустым", "BLANK_NAME")
        checkAmount(r.targetAmount)
        val cur = if (id == null) 0.0 else goals[goals.index { it.id == id }].currentAmount
        val g = SavingsGoal(id ?: nextId(), r.name.trim(), r.targetAmount, cur, r.color, r.icon, r.targetDate,
            if (cur >= r.targetAmount) 1 else 0, now())
        goals.put(g) { it.id == g.id }
        return g
    }

    fun addTransaction(r: SavingsTransactionRequest): SavingsTransaction {
        val i = goals.index { it.id == r.goalId }
        r.monthId?.let(::month)
        checkAmount(r.amount)
        val g = goals[i]
        val cur = when (r.type) {
            "deposit" -> g.currentAmount + r.amount
            "withdrawal" -> if (r.amount > g.currentAmount) fail(400, "Недостаточно средств в копилке", "INSUFFICIENT_FUNDS")
                else g.currentAmount - r.amount
            else -> fail(400, "Неизвестный тип операции", "INVALID_TYPE")
        }
        goals[i] = g.copy(currentAmount = cur, isAchieved = if (cur >= g.targetAmount) 1 else 0, updatedAt = now())
        return SavingsTransaction(nextId(), r.goalId, r.monthId, r.amount, r.type, r.description, r.date).also { transactions += it }
    }

    private fun inMonth(t: SavingsTransaction, m: Month) =
        t.monthId == m.id || (t.monthId == null && t.date.startsWith("%04d-%02d".format(m.year, m.month)))

    private fun templates() =
        categories.filter { it.isFixed == 1 && it.isActive == 1 }.map { Tpl("category", it.id, it.fixedAmount ?: 0.0, it.autoDay) } +
            sources.filter { it.isFixed == 1 && it.isActive == 1 }.map { Tpl("income_source", it.id, it.fixedAmount ?: 0.0, it.autoDay) }

    private fun template(type: String, id: Int) = templates().find { it.type == type && it.id == id } ?: notFound()
    private fun override(m: Int, type: String, id: Int) =
        overrides.find { it.first == m && it.second.templateType == type && it.second.templateId == id }?.second
    private fun created(m: Int, type: String, id: Int) =
        autoCreated.find { it.monthId == m && it.templateType == type && it.templateId == id }
    private fun amount(m: Month, t: Tpl) = override(m.id, t.type, t.id)?.overrideAmount ?: t.amount

    fun summary(m: Month): MonthSummary {
        val inc = incomes.filter { it.monthId == m.id }.sumOf { it.amount }
        val exp = expenses.filter { it.monthId == m.id }.sumOf { it.amount }
        val sav = transactions.filter { inMonth(it, m) }.sumOf { if (it.type == "deposit") it.amount else -it.amount }
        val pending = templates().filter { created(m.id, it.type, it.id) == null && override(m.id, it.type, it.id)?.isSkipped != 1 }
        val pe = pending.filter { it.type == "category" }.sumOf { amount(m, it) }
        val pi = pending.filter { it.type == "income_source" }.sumOf { amount(m, it) }
        return MonthSummary(inc, exp, sav, inc - exp - sav, pe, pi, exp + pe, inc + pi - exp - pe - sav)
    }

    fun trend(): List<TrendItem> {
        val last = months.filter { m -> expenses.any { it.monthId == m.id } || incomes.any { it.monthId == m.id } ||
            transactions.any { inMonth(it, m) } }.maxOfOrNull { it.year * 12 + it.month - 1 } ?: return emptyList()
        return (last - 5..last).map { k ->
            val s = months.find { it.year * 12 + it.month - 1 == k }?.let(::summary) ?: MonthSummary()
            TrendItem(k / 12, k % 12 + 1, s.income, s.expenses, s.balance)
        }
    }

    fun cumulative(y: Int, m: Int) = months.filter { it.year * 12 + it.month <= y * 12 + m }.sumOf { summary(it).balance }

    fun planned(m: Month) = PlannedStateResponse(autoCreated.filter { it.monthId == m.id }, overrides.filter { it.first == m.id }.map { it.second })

    fun setOverride(m: Month, type: String, id: Int, r: PlannedOverrideRequest): PlannedOverrideDto {
        template(type, id)
        if (r.overrideDay != null && r.overrideDay !in 1..31) fail(400, "День должен быть от 1 до 31", "INVALID_DAY")
        if (r.overrideAmount != null) checkAmount(r.overrideAmount)
        val old = override(m.id, type, id)
        val o = PlannedOverrideDto(type, id, r.overrideAmount ?: old?.overrideAmount, r.overrideDay ?: old?.overrideDay, r.isSkipped, now())
        overrides.put(m.id to o) { it.first == m.id && it.second.templateType == type && it.second.templateId == id }
        return o
    }

    fun resetOverride(m: Month, type: String, id: Int) =
        overrides.removeAll { it.first == m.id && it.second.templateType == type && it.second.templateId == id }

    fun confirm(m: Month, type: String, id: Int): AutoCreatedDto {
        created(m.id, type, id)?.let { return it }
        val t = template(type, id)
        val o = override(m.id, type, id)
        val day = (o?.overrideDay ?: t.day ?: 1).coerceIn(1, YearMonth.of(m.year, m.month).lengthOfMonth())
        val date = "%04d-%02d-%02d".format(m.year, m.month, day)
        val rid = nextId()
        if (type == "category") expenses += Expense(rid, m.id, id, amount(m, t), date, updatedAt = now())
        else incomes += Income(rid, m.id, id, amount(m, t), date, updatedAt = now())
        return AutoCreatedDto(type, id, m.id, if (type == "category") "expense" else "income", rid).also { autoCreated += it }
    }
}

class Account(val id: Int, var username: String, var password: String) {
    var email: String? = null
    var verified = false
    var data = Data()
    val backups = mutableListOf<Pair<BackupEntry, Data>>()
    val deleted = mutableListOf<DeletedRecord>()

    fun user() = User(id, username, email, verified)

    /** deletedAt grows strictly, so a client cursor on it never skips a record. */
    fun logDeleted(type: String, id: Int) {
        var t = now()
        deleted.lastOrNull()?.deletedAt?.let { if (t <= it) t = ISO.format(Instant.parse(it).plusMillis(1)) }
        deleted += DeletedRecord(type, id, t)
    }

    fun backup() = BackupEntry(nextId(), now()).also { backups += it to data.copy() }

    /** Records absent from the snapshot are logged as deleted; restored ones get a fresh updatedAt so clients take them. */
    fun restore(id: Int, confirmation: String): RestoreBackupResponse {
        if (confirmation.trim() != "ВОССТАНОВИТЬ") fail(400, "Для подтверждения введите ВОССТАНОВИТЬ", "INVALID_CONFIRMATION")
        val (entry, snap) = backups.find { it.first.id == id } ?: notFound()
        val old = snap.ids()
        data.ids().forEach { (type, now) -> (now - old.getValue(type).toSet()).forEach { logDeleted(type, it) } }
        data = snap.copy(now())
        return RestoreBackupResponse(true, "Данные восстановлены из копии от ${entry.createdAt}")
    }
}

class StubState {
    var port = 0
    val accounts = mutableListOf<Account>()
    private val access = HashMap<String, Pair<Int, Long>>()
    private val refresh = HashMap<String, Int>()
    private val resets = HashMap<String, Int>()
    private val verifications = HashMap<String, Pair<Int, String>>()
    private val social = HashMap<String, Pair<String, Boolean>>()
    val idempotency = HashMap<String, Pair<String, String>>()
    val providers = listOf(SocialProvider("google", true, "Google"), SocialProvider("yandex", true, "Яндекс"))

    private fun account(id: Int) = accounts.first { it.id == id }
    private fun issue(a: Account): AuthData {
        val t = token(); val r = token()
        access[t] = a.id to System.currentTimeMillis()
        refresh[r] = a.id
        return AuthData(t, r, a.user())
    }

    fun byAccess(t: String?) = access[t]?.takeIf { System.currentTimeMillis() - it.second < ACCESS_TTL_MS }?.let { account(it.first) }

    private fun freeName(name: String, self: Account?): String {
        val n = name.trim()
        if (n.isEmpty()) fail(400, "Имя пользователя не может быть пустым", "BLANK_NAME")
        if (accounts.any { it !== self && it.username.equals(n, true) }) fail(409, "Имя пользователя уже занято", "USERNAME_TAKEN")
        return n
    }

    private fun checkPassword(p: String) = p.also { if (it.isBlank()) fail(400, "Пароль не может быть пустым", "INVALID_PASSWORD") }

    fun register(r: RegisterRequest) =
        issue(Account(nextId(), freeName(r.username, null), sha(checkPassword(r.password))).also { accounts += it })

    fun login(r: LoginRequest) = accounts.find { it.username.equals(r.username.trim(), true) && it.password == sha(r.password) }
        ?.let(::issue) ?: fail(401, "Неверное имя пользователя или пароль", "INVALID_CREDENTIALS")

    fun refresh(r: RefreshTokenRequest) =
        issue(account(refresh.remove(r.refreshToken) ?: fail(401, "Сессия истекла, войдите снова", "INVALID_REFRESH_TOKEN")))

    fun socialStart(provider: String): SocialAuthStartResponse {
        if (providers.none { it.id == provider }) notFound()
        val c = token()
        social[c] = provider to false
        return SocialAuthStartResponse("http://127.0.0.1:$port/social/authorize?code=$c", c)
    }

    fun socialApprove(code: String?) = social[code]?.let { social[code!!] = it.first to true } != null

    fun socialExchange(r: SocialAuthExchangeRequest): AuthData {
        val (provider, approved) = social[r.code] ?: fail(400, "Код входа недействителен", "SOCIAL_AUTH_INVALID")
        if (!approved) fail(409, "Вход ещё не подтверждён", "SOCIAL_AUTH_PENDING")
        social.remove(r.code)
        val name = "${provider}_user"
        return issue(accounts.find { it.username == name } ?: Account(nextId(), name, sha(token())).also { accounts += it })
    }

    fun recover(r: PasswordRecoveryRequest): PasswordRecoveryRequestResponse {
        val a = accounts.find { it.email != null && it.email.equals(r.email.trim(), true) }
            ?: fail(404, "Пользователь с такой почтой не найден", "EMAIL_NOT_FOUND")
        val t = token()
        resets[t] = a.id
        return PasswordRecoveryRequestResponse(true, "Письмо не отправлено: токен в отладочном ответе", PasswordRecoveryDebug(DebugTokenPreview(t)))
    }

    fun confirmRecovery(r: PasswordRecoveryConfirmRequest): PasswordRecoveryConfirmResponse {
        checkPassword(r.newPassword)
        account(resets.remove(r.token) ?: fail(400, "Токен восстановления недействителен", "INVALID_TOKEN")).password = sha(r.newPassword)
        return PasswordRecoveryConfirmResponse(true)
    }

    fun rename(a: Account, name: String): User { a.username = freeName(name, a); return a.user() }

    fun setPassword(a: Account, r: UpdatePasswordRequest) {
        if (a.password != sha(r.currentPassword)) fail(400, "Неверный текущий пароль", "WRONG_PASSWORD")
        a.password = sha(checkPassword(r.newPassword))
    }

    private fun verificationDebug(a: Account) =
        EmailVerificationDebug(DebugTokenPreview(token().also { verifications[it] = a.id to a.email!! }))

    fun setEmail(a: Account, email: String): UserEmailUpdateResponse {
        val e = email.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) fail(400, "Некорректный адрес почты", "INVALID_EMAIL")
        if (accounts.any { it !== a && it.email.equals(e, true) }) fail(409, "Эта почта уже используется", "EMAIL_TAKEN")
        if (a.email != e) { a.email = e; a.verified = false }
        return UserEmailUpdateResponse(a.user(), NOT_SENT, if (a.verified) null else verificationDebug(a))
    }

    fun clearEmail(a: Account): UserEmailUpdateResponse { a.email = null; a.verified = false; return UserEmailUpdateResponse(a.user()) }

    fun requestVerification(a: Account) = if (a.email == null) fail(400, "Сначала укажите почту", "EMAIL_MISSING")
        else UserEmailVerificationRequestResponse(true, NOT_SENT, verificationDebug(a))

    fun confirmVerification(token: String): EmailVerificationResponse {
        val (id, email) = verifications.remove(token) ?: fail(400, "Токен подтверждения недействителен", "INVALID_TOKEN")
        val a = account(id)
        if (a.email != email) fail(400, "Почта изменилась, запросите подтверждение снова", "INVALID_TOKEN")
        a.verified = true
        return EmailVerificationResponse(true, a.user())
    }
}
