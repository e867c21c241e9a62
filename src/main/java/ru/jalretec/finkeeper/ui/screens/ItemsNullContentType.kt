package ru.jalretec.finkeeper.ui.screens

/** Возвращает null для любого элемента списка */
object ItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * A null content type puts every row in one type, so rows can reuse each other's layouts.
     */
    override fun invoke(item: Any?): Nothing? = null
}
