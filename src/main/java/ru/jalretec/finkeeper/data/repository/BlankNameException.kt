/*
 * Exception with a fixed message, signalling that a supplied name is blank.
 */
package ru.jalretec.finkeeper.data.repository

class BlankNameException : Exception("Name is blank")
