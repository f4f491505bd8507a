/*
 * Records one reader check: its CheckType state, a ResultStatus verdict, an optional cause and
 * optional attached data. It extends Throwable, so a status can itself be thrown. Setting verdict
 * clears exception, so any code that sets both must assign the verdict first.
 */
package ixrerex.nfc

import java.io.Serializable

class ReaderStatus : Throwable, Serializable {

    var state = CheckType.INIT
    /**
     * Defaults to SUCCESSFUL with state INIT when the no-argument constructor is used.
     */
    var verdict = ResultStatus.SUCCESSFUL
        set(value) {
            field = value
            exception = null
        }
    var exception: Throwable? = null
        private set
    var data: Any? = null
        private set

    constructor()

    constructor(state: CheckType, verdict: ResultStatus) {
        this.state = state
        this.verdict = verdict
    }

    constructor(state: CheckType) {
        this.state = state
    }

    constructor(state: CheckType, verdict: ResultStatus, data: Any?) {
        this.state = state
        this.verdict = verdict
        // A Throwable goes to exception and is not kept as data.
        if (data is Throwable)
            exception = data
        else
            setData(data)
    }

    /**
     * Copy constructor.
     */
    constructor(other: ReaderStatus) {
        this.state = other.state
        // This assignment runs the setter and clears exception, so exception must be copied after
        // it.
        this.verdict = other.verdict
        this.data = other.data
        this.exception = other.exception
    }

    /**
     * JvmName avoids a JVM signature clash with the data property's own getter; setData below is
     * renamed for the same reason.
     */
    @JvmName("getTypedData")
    fun <T : Any> getData(): T? {
        return data as? T
    }

    @JvmName("putData")
    fun <T> setData(data: T) {
        this.data = data
    }

    fun setVerdictAndCause(status: ResultStatus, cause: Throwable?) {
        // Verdict first, since its setter resets exception.
        verdict = status
        exception = cause
    }

    val isError: Boolean
        get() = this.verdict == ResultStatus.ERROR

    val isFailed: Boolean
        get() = this.verdict == ResultStatus.FAILED

    fun isSuccessful(): Boolean {
        return this.verdict == ResultStatus.SUCCESSFUL
    }

    fun describeWithData(): String {
        // For example, "INIT -> SUCCESSFUL" becomes "INIT -> SUCCESSFUL    (data: x)" when data is
        // x.
        return toString() + if (data == null) "" else "    (data: $data)"
    }

    override fun toString(): String {
        return "$state -> $verdict"
    }
}
