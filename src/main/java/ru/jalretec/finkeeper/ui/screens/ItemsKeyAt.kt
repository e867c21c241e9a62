package ru.jalretec.finkeeper.ui.screens

/** Ключ элемента списка по его индексу */
class ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the key comes from the item alone.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
