package app.common

/** How a WalletRequest hands its single outcome back: a JSON-RPC string or a failure. */
typealias Callback = (Result<Any>) -> Unit
