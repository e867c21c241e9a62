package ru.jalretec.finkeeper.ui.screens

/** Возвращает null для любого элемента списка */
object ItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Null key lets the list fall back to its default position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
