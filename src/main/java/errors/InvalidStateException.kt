/*
 * A subtype of IllegalStateException, so handlers that catch IllegalStateException also catch this
 * one.
 */
package errors

class InvalidStateException(message: String) : IllegalStateException(message)
