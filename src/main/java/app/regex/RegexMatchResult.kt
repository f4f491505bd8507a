/*
 * Adapts a java.util.regex Matcher to RegexMatchInfo and reads group text and positions from the
 * matcher on each access instead of copying them.
 */
package app.regex

import java.util.regex.Matcher

internal class RegexMatchResult(private val matcher: Matcher, private val input: CharSequence) : RegexMatchInfo {
	private val matchResult: java.util.regex.MatchResult
		get() = matcher

	private val matchGroups: MatchGroupCollection = object : AbstractCollection<MatchGroup?>(), MatchGroupCollection {
		override fun get(index: Int): MatchGroup? {
			// an unmatched group has a negative start
			val range = matchResult.start(index) .. matchResult.end(index) - 1
			return if (range.first >= 0) MatchGroup(matchResult.group(index), range) else null
		}

		override val size: Int
			get() = matchResult.groupCount() + 1

		override fun contains(element: MatchGroup?): Boolean = super.contains(element)

		// Group 0, the whole match, always exists, so this collection is never empty.
		override fun isEmpty(): Boolean = false

		override fun iterator(): Iterator<MatchGroup?> = indices.asSequence().map { this[it] }.iterator()
	}

	private var groupsCache: List<String>? = null

	override val groups: List<String>
		get() {
			// The cached list is a live view over the matcher, so it shows whatever match the
			// matcher currently holds.
			if (groupsCache == null) {
				groupsCache = object : AbstractList<String>() {
					override val size: Int
						get() = matchResult.groupCount() + 1

					override fun contains(element: String): Boolean = super.contains(element)

					// An unmatched group, whose text is null, reads as an empty string.
					override fun get(index: Int): String = matchResult.group(index) ?: ""

					override fun indexOf(element: String): Int = super.indexOf(element)

					override fun lastIndexOf(element: String): Int = super.lastIndexOf(element)
				}
			}
			return groupsCache!!
		}
}
