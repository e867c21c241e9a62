package ru.jalretec.finkeeper.data.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** On desktop the machine is taken as online; server reachability is ServerLinkState's job. */
class NetworkMonitor {
    val isOnline: StateFlow<Boolean> = MutableStateFlow(true)
}
