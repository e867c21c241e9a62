package ru.jalretec.finkeeper.ui.screens

/**
 * Default key function. It returns null for any item.
 */
object CategoriesItemsKeyDefault : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
