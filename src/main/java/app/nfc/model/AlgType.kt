package app.nfc.model

/** The key algorithm byte NewBlockchainCommand sends (L4 = 0x04, L6 = 0x06). */
enum class AlgType { L4, L6 }
