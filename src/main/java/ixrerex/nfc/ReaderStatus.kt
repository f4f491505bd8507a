package ixrerex.nfc

import java.io.Serializable

class ReaderStatus : Throwable, Serializable {

    var state = CheckType.INIT
    var verdict = ResultStatus.SUCCESSFUL
        set(value) {
            field = value
            failureCause = null
        }
    var failureCause: Throwable? = null
        private set
    private var data: Any? = null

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
        // A Throwable goes to failureCause and is not kept as data.
        if (data is Throwable)
            failureCause = data
        else
            setData(data)
    }

    /**
     * Copy constructor.
     */
    constructor(other: ReaderStatus) {
        this.state = other.state
        this.verdict = other.verdict
        this.data = other.data
        // Assigned after verdict, whose setter would otherwise clear it.
        this.failureCause = other.failureCause
    }

    /**
     * The cast is unchecked, so a wrong T fails where the caller uses the value.
     */
    fun <T : Any> getData(): T? {
        return data as? T
    }

    fun <T> setData(data: T) {
        this.data = data
    }

    fun setVerdictAndCause(failed: ResultStatus, cs: Throwable?) {
        // Verdict first, since its setter resets failureCause.
        verdict = failed
        failureCause = cs
    }

    fun isError(): Boolean {
        return this.verdict == ResultStatus.ERROR
    }

    fun isFailed(): Boolean {
        return this.verdict == ResultStatus.FAILED
    }

    fun isSuccessful(): Boolean {
        return this.verdict == ResultStatus.SUCCESSFUL
    }

    fun describeWithData(): String {
        return toString() + if (data == null) "" else "    (data: $data)"
    }

    override fun toString(): String {
        return "$state -> $verdict"
    }
}
