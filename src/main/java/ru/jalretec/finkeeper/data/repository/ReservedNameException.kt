package ru.jalretec.finkeeper.data.repository

/** Thrown when a name is reserved by the app. */
class ReservedNameException(val name: String) : Exception("Name is reserved: $name")
