package ru.jalretec.finkeeper.ui.screens

/** Ключ элемента списка по индексу, вычисляемый из индекса и самого элемента */
class IndexedItemsKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The key sees both position and item; index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
