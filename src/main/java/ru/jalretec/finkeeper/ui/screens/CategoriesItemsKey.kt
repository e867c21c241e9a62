/*
 * Turns a list index into a key by applying key to the entry of items at that index; an
 * out-of-range index throws.
 */
package ru.jalretec.finkeeper.ui.screens

class CategoriesItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
