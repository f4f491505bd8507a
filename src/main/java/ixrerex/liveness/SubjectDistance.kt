/*
 * Distance categories are reported in lowercase, for example TOO_FAR as "too_far".
 */
package ixrerex.liveness

enum class SubjectDistance {
    NEAR, FAR, TOO_FAR, TOO_NEAR;

    override fun toString() = name.lowercase()
}
