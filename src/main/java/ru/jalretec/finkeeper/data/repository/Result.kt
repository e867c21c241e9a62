package ru.jalretec.finkeeper.data.repository

/** Outcome of a repository call: the data, or the exception that stopped it. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Throwable) : Result<Nothing>()

    val isSuccess: Boolean get() = this is Success

    fun getOrNull(): T? = (this as? Success)?.data

    fun exceptionOrNull(): Throwable? = (this as? Error)?.exception

    companion object {
        fun <T> success(data: T): Result<T> = Success(data)
        fun error(e: Throwable): Result<Nothing> = Error(e)
    }
}
