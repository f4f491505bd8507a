package errors

/** The UTXOs can't pay the amount; [fee] is the last fee estimate tried (0 when none was). */
class InsufficientFundsException(val fee: Long = 0L) : Exception("insufficient funds, fee $fee")

typealias InsufficientFundsException2 = InsufficientFundsException
