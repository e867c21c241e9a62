package ru.jalretec.finkeeper.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the last server call got any HTTP answer; starts hopeful. */
class ServerLinkState {
    private val _isReachable = MutableStateFlow(true)
    val isReachable: StateFlow<Boolean> = _isReachable.asStateFlow()

    fun markReachable() {
        _isReachable.value = true
    }

    fun markUnreachable() {
        _isReachable.value = false
    }
}
