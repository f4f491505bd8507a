/*
 * Holds one matched group's text and its inclusive index range in the input.
 */
package app.regex

data class MatchGroup(val value: String, val range: IntRange)
