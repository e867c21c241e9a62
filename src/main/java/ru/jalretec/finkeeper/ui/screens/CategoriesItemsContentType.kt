/*
 * Turns a list index into a content type by applying contentType to the entry of items at that
 * index; an out-of-range index throws.
 */
package ru.jalretec.finkeeper.ui.screens

class CategoriesItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
