/*
 * Holds the parsed MRZ plus optional document and personal detail objects, and reports which
 * detail tags carry values. Both detail objects are read only through their sparse-array views.
 */
package ixrerex.nfc

import java.io.Serializable
import org.jmrtd.lds.icao.MRZInfo

/**
 * Additional details derived from a passport chip.
 */
class PassportData :
    Serializable {
    var mrzInfo: MRZInfo? = null

    /** Additional document details */
    var documentDetails: DocumentDetails? = null

    /** Additional personal details */
    var personalDetails: PersonalDetails? = null

    /**
     * Returns keys whose values are non-null, document tags before personal tags; returns an empty
     * array when both detail objects are null.
     */
    fun presentTags(): IntArray {
        if (documentDetails == null && personalDetails == null) return intArrayOf()
        val tags = ArrayList<Int>()
        documentDetails?.toSparseArray()?.let {
            // When the array is empty, the range 0..-1 is empty and the loop does not run.
            for (i in 0..(it.size()-1)) {
                if (it.valueAt(i) != null) {
                    tags.add(it.keyAt(i))
                }
            }
        }
        personalDetails?.toSparseArray()?.let {
            for (i in 0..(it.size()-1)) {
                if (it.valueAt(i) != null) {
                    tags.add(it.keyAt(i))
                }
            }
        }

        val tagArray = IntArray(tags.size)
        tags.forEachIndexed { idx, item ->
            tagArray[idx] = item
        }
        return tagArray
    }

    /**
     * The header is written even when only personal details exist; trimIndent strips the leading
     * and trailing blank lines.
     */
    override fun toString(): String {
        return ("\n\t\t" + "Additional document details:" + "\n\t\t" +
                (documentDetails?.toString() ?: "") +
                (personalDetails?.toString() ?: "") +
                "\n\t\t").trimIndent()
    }
}
