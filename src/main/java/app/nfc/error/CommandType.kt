package app.nfc.error

/** The card command a codec builds; GENERATE_MP is the entropy for a new mnemonic. */
enum class CommandType {
    APPLET, CARD_CERT, PASSWORD, BUILD_SK, GENERATE_MP, CREATE_WALLET, RECOVERY_WALLET,
    RETRIEVE_PUBLIC_KEY, TX_SIGN, WALLET_INFO, NEW_BLOCKCHAIN, CHANGE_PASSWORD,
}
