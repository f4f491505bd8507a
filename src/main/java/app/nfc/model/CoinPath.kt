package app.nfc.model

/** A blockchain the card can add next to its fixed ones. */
enum class CoinPath { DOGE }
