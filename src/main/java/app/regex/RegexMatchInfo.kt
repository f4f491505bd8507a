/*
 * Read-only match views: captured group strings, and groups by index.
 */
package app.regex

interface RegexMatchInfo {
    val groups: List<String>
}

interface MatchGroupCollection : Collection<MatchGroup?> {
    operator fun get(index: Int): MatchGroup?
}
