package ru.jalretec.finkeeper.ui.screens

/**
 * Тип содержимого элемента списка по его индексу
 */
class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; rows with equal content types can reuse each other's layouts.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
