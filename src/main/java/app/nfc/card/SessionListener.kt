package app.nfc.card

/** What CardSession reports while it connects and sends a batch of commands. */
interface SessionListener {
    fun onConnected()
    fun onSendStart()
    fun onSendFinish()
    fun onCommandResult(result: CommandResult)
    fun onError(e: Throwable)
}
