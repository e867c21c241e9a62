package ru.jalretec.finkeeper.ui.viewmodel

/**
 * The exact category name, in Russian. Any edit changes which category this denotes.
 */
private const val PIGGY_BANK_CATEGORY_NAME = "Пополнение копилки"
