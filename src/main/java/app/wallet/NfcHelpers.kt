/*
 * Converts coin types to and from numeric ids, and turns NFC reader mode on and off for an
 * activity. coinTypeFromId and toId must stay inverse: id 12 gives DOGE, and DOGE gives 12.
 */
package app.wallet

import android.app.Activity
import android.nfc.NfcAdapter
import keys.CoinType

/**
 * Any id outside 1 to 12 throws a RuntimeException, including 0 and negative ids.
 */
fun coinTypeFromId(id: Int): CoinType =
    when (id) {
        1 -> CoinType.ETH
        2 -> CoinType.BTC
        3 -> CoinType.TRON
        4 -> CoinType.USDT
        5 -> CoinType.BNB
        6 -> CoinType.LTC
        7 -> CoinType.XRP
        8 -> CoinType.EOS
        9 -> CoinType.BCH
        10 -> CoinType.BCD
        11 -> CoinType.BCHSV
        12 -> CoinType.DOGE
        else -> throw RuntimeException()
    }

/**
 * Polls only NFC-A tags and passes no extras bundle. Each tag that is found goes to the callback.
 */
fun NfcAdapter.enableReader(activity: Activity, adapterCallBack: NfcAdapter.ReaderCallback) =
    this.enableReaderMode(
        activity, adapterCallBack,
        NfcAdapter.FLAG_READER_NFC_A, null
    )

fun NfcAdapter.disableReader(activity: Activity) = this.disableReaderMode(activity)

/**
 * This when has no else branch, so it must cover every CoinType entry. A new entry fails to
 * compile until it gets an id here.
 */
fun CoinType.toId(): Int =
    when (this) {
        CoinType.ETH -> 1
        CoinType.BTC -> 2
        CoinType.DOGE -> 12
        CoinType.TRON -> 3
        CoinType.USDT -> 4
        CoinType.BNB -> 5
        CoinType.LTC -> 6
        CoinType.XRP -> 7
        CoinType.EOS -> 8
        CoinType.BCH -> 9
        CoinType.BCD -> 10
        CoinType.BCHSV -> 11
    }
