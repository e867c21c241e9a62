/*
 * Exception carrying the conflicting name, which it also puts in its message.
 */
package ru.jalretec.finkeeper.data.repository

class DuplicateNameException(val name: String) : Exception("Name already exists: $name")
