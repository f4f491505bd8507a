package app.crypto

import keys.CoinType

/** One blockchain the card holds: its coin and the slot number (P1/P2 byte) the card gave it. */
class DecryptedBlock(val type: CoinType, val coinCode: UInt)
