package ru.jalretec.finkeeper.ui.screens

/**
 * Default content type function. It returns null for any item.
 */
object CategoriesItemsContentTypeDefault : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
