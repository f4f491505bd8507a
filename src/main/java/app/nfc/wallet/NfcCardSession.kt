package app.nfc.wallet

import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import app.apdu.AppletSelectCommand
import app.apdu.BuildSkCommand
import app.apdu.CardCertCommand
import app.apdu.ChangePasswordCommand
import app.apdu.CreateWalletCommand
import app.apdu.EntropyCommand
import app.apdu.NewBlockchainCommand
import app.apdu.PasswordCommand
import app.apdu.RecoveryWalletCommand
import app.apdu.RetrievePublicKeyCommand
import app.apdu.SessionState
import app.apdu.TxSignCommand
import app.apdu.WalletInfoCommand
import app.crypto.CryptoCodec
import app.crypto.DecryptedBlock
import app.crypto.CardCertificate
import app.crypto.RsaKey
import app.nfc.card.CardSession
import app.nfc.card.CommandResult
import app.nfc.card.ConnectCallback
import app.nfc.card.SessionListener
import app.nfc.error.CommandType
import app.nfc.error.NfcErrorCode
import app.nfc.model.AlgType
import app.nfc.model.CoinPath
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import ethsign.EcdsaSignature
import exceptions.CreateWalletException
import exceptions.NfcException
import keys.AddressEntry
import keys.CoinType
import keys.DerSignatureCodec
import keys.MnemonicSeed
import keys.WalletSettings
import org.web3j.crypto.MnemonicUtils

/**
 * The card side of every wallet request. A request sets tag, pinCode, caPubKey and callback, then
 * starts one operation; the session connects, selects the applet, checks the card certificate
 * against caPubKey, opens a secure session with the PIN where the operation needs one, sends the
 * operation's commands and reports the decoded answers to callback. The connection is closed when
 * the operation ends, before its result is reported.
 */
class NfcCardSession : SessionListener {
    var tag: Tag? = null
        @JvmName("assignTag") set
    var pinCode: String? = null
        @JvmName("assignPinCode") set
    var caPubKey: ByteArray = ByteArray(0)
        @JvmName("assignCaPubKey") set
    var callback: WalletCallback? = null
        @JvmName("assignCallback") set

    fun setTag(tag: Tag?) { this.tag = tag }
    fun setPinCode(pinCode: String?) { this.pinCode = pinCode }
    fun setCaPubKey(caPubKey: ByteArray) { this.caPubKey = caPubKey }
    fun setCallback(callback: WalletCallback?) { this.callback = callback }

    private enum class Op { CERT, RESET, CREATE, RESTORE, KEYS, SCAN, INFO, NEW_CHAIN, SIGN }

    private val card = CardSession().also { it.listener = this }
    private val handler = Handler(Looper.getMainLooper())
    private var op: Op? = null
    private var state = SessionState()

    // What the current operation asks for and what it has collected so far.
    private var accountIndex = 0
    private var reset = false
    private var words: List<String> = emptyList()
    private var shortForm = false
    private var coins: List<CoinType> = emptyList()
    private var scanCode = 0
    private var scanStart = 0
    private var scanEnd = 0
    private var signSource: SignRequestSource? = null
    private var signRequests: ArrayList<SignRequest> = ArrayList()
    private var pending = 0
    private val keys = ArrayList<AddressEntry>()
    private val chains = ArrayList<WalletSettings>()
    private val rsSignatures = ArrayList<RsaKey>()
    private val signatures = ArrayList<EcdsaSignature>()
    private val ders = ArrayList<ByteArray>()

    fun readCardCert(connectCallback: ConnectCallback) = open(Op.CERT, "", connectCallback)

    /** Wipes the card's PIN and wallet; callback.onConnected reports that the card was reset. */
    fun resetPinCode(connectCallback: ConnectCallback) = open(Op.RESET, "", connectCallback)

    /** New mnemonic from card entropy; a card that already holds a wallet is overwritten only with reset. */
    fun createWallet(accountIndex: Int, cardId: String, reset: Boolean, connectCallback: ConnectCallback) {
        this.accountIndex = accountIndex
        this.reset = reset
        open(Op.CREATE, cardId, connectCallback)
    }

    /** shortForm sends the mnemonic's entropy instead of its UTF-8 sentence. */
    fun restoreWallet(words: List<String>, cardId: String, shortForm: Boolean, connectCallback: ConnectCallback) {
        this.words = words
        this.shortForm = shortForm
        this.accountIndex = 0
        open(Op.RESTORE, cardId, connectCallback)
    }

    fun retrievePublicKeys(cardId: String, coins: List<CoinType>, connectCallback: ConnectCallback) {
        this.coins = ArrayList(coins)
        this.accountIndex = 0
        open(Op.KEYS, cardId, connectCallback)
    }

    /** Keys start..end of the card's blockchain slot coinCode, on the receive branch. */
    fun scanPublicKeys(cardId: String, coinCode: UInt, start: Int, end: Int, connectCallback: ConnectCallback) {
        scanCode = coinCode.toInt()
        scanStart = start
        scanEnd = end
        open(Op.SCAN, cardId, connectCallback)
    }

    fun readWalletInfo(cardId: String, connectCallback: ConnectCallback) = open(Op.INFO, cardId, connectCallback)

    /** Adds each coin's blockchain to the card's wallet (the card answers with the slot it holds it in). */
    fun addBlockchains(cardId: String, coins: List<CoinType>, connectCallback: ConnectCallback) {
        this.coins = ArrayList(coins)
        open(Op.NEW_CHAIN, cardId, connectCallback)
    }

    fun signTransactions(cardId: String, connectCallback: ConnectCallback, source: SignRequestSource) {
        signSource = source
        open(Op.SIGN, cardId, connectCallback)
    }

    private fun open(op: Op, cardId: String, connectCallback: ConnectCallback) {
        this.op = op
        keys.clear(); chains.clear(); rsSignatures.clear(); signatures.clear(); ders.clear()
        card.callback = connectCallback
        card.connect(tag ?: return connectCallback.onConnectFailed(), cardId)
    }

    override fun onConnected() {
        if (op == null) return
        callback?.onStarted()
        card.sendCommands(AppletSelectCommand(), CardCertCommand(caPubKey))
    }

    override fun onSendStart() {}

    override fun onSendFinish() {}

    override fun onCommandResult(result: CommandResult) {
        if (op == null) return
        try {
            handle(result)
        } catch (e: Exception) {
            fail(e)
        }
    }

    override fun onError(e: Throwable) {
        handler.post { fail(e) }
    }

    private fun handle(result: CommandResult) {
        val data = result.data
        when (result.command.type()) {
            CommandType.CARD_CERT -> {
                state = result.command.keyInfo!!
                afterCertificate(CardCertificate.FrameBuilder.FACTORY.build().withData(data).build())
            }
            CommandType.PASSWORD -> callback?.onFinished()
            CommandType.CHANGE_PASSWORD -> finish { it.onConnected() }
            CommandType.GENERATE_MP -> {
                val sentence = MnemonicUtils.generateMnemonic(data)
                words = sentence.split(" ")
                val (uxor, ulast) = MnemonicSeed.toSeed(sentence, "", CARD_ROUNDS)[0]
                send(listOf(CreateWalletCommand(uxor, ulast, state)) + accountKeyCommands())
            }
            CommandType.RETRIEVE_PUBLIC_KEY -> {
                keys.addAll(AddressEntry.parseRecords(data))
                if (--pending == 0) deliverKeys()
            }
            CommandType.WALLET_INFO -> {
                // 3-byte records (coin path, slot) before the padding (0x80, then zeros).
                val records = data.copyOf(data.indexOfLast { it != 0.toByte() }.coerceAtLeast(0))
                val blocks = ArrayList<DecryptedBlock>()
                for (i in 0 until records.size / 3) {
                    val path = ((records[i * 3].toInt() and 0xFF) shl 8) or (records[i * 3 + 1].toInt() and 0xFF)
                    blocks.add(DecryptedBlock(CoinType.fromCoinPath(path), (records[i * 3 + 2].toInt() and 0xFF).toUInt()))
                }
                finish { it.onPublicKeysAdded(blocks) }
            }
            CommandType.NEW_BLOCKCHAIN -> {
                chains.add(WalletSettings().apply {
                    coinType = CoinType.fromCoinPath(((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF))
                    coinCode = String.format("%02x", data[2])
                })
                if (--pending == 0) finish { it.onUtxoKeysLoaded(ArrayList(chains)) }
            }
            CommandType.TX_SIGN -> signed(result)
            else -> {}
        }
    }

    /** The card is known: open the PIN session where needed and send the operation's commands. */
    private fun afterCertificate(cert: CardCertificate) {
        when (op) {
            Op.CERT -> return finish { it.onCertificateReceived(cert) }
            Op.RESET -> return send(listOf(ChangePasswordCommand(state)))
            Op.CREATE -> if (cert.hasWallet() && !reset) throw CreateWalletException(NfcErrorCode.CREATE_WALLET_STATE_ERROR)
            else -> {}
        }
        val pin = pinCode ?: throw NfcException(NfcErrorCode.PASSWORD_FORMAT_FAIL)
        // A card without a PIN takes this one as its PIN first.
        val auth = (if (cert.hasPin()) listOf() else listOf(PasswordCommand(pin, state))) + BuildSkCommand(pin, state)
        val commands: List<CryptoCodec> = when (op) {
            Op.CREATE -> listOf(EntropyCommand(ENTROPY_BITS, state))
            Op.RESTORE -> {
                val sentence = words.joinToString(" ")
                val mnemonic = if (shortForm) MnemonicUtils.generateEntropy(sentence) else sentence.toByteArray(Charsets.UTF_8)
                val (uxor, ulast) = MnemonicSeed.toSeed(sentence, "", CARD_ROUNDS)[0]
                listOf(RecoveryWalletCommand(mnemonic, uxor, ulast, state)) + accountKeyCommands()
            }
            Op.KEYS -> accountKeyCommands()
            Op.SCAN -> retrieve(listOf(RetrievePublicKeyCommand(state, scanCode, false, scanStart, scanEnd)))
            Op.INFO -> listOf(WalletInfoCommand(state))
            Op.NEW_CHAIN -> {
                pending = coins.size
                coins.map { coin ->
                    val path = CoinPath.values().firstOrNull { it.name == coin.name }
                        ?: throw NfcException(NfcErrorCode.NEW_BLOCKCHAIN_CMD_NO_SUPPORT)
                    NewBlockchainCommand(state, path, AlgType.L4, cert.getCapVer())
                }
            }
            else -> {
                signRequests = signSource!!.buildRequests()
                if (signRequests.isEmpty()) throw IllegalStateException("nothing of the key to sign")
                signRequests.map { TxSignCommand(it.message, it.scriptType, it.index, it.change, state) }
            }
        }
        send(auth + commands)
    }

    /** One public-key read per coin, for the account index of the operation. */
    private fun accountKeyCommands(): List<CryptoCodec> =
        retrieve((if (op == Op.KEYS) coins else ACCOUNT_COINS).map {
            RetrievePublicKeyCommand(state, it.coinCode.toInt(), false, accountIndex, accountIndex)
        })

    private fun retrieve(commands: List<CryptoCodec>): List<CryptoCodec> {
        pending = commands.size
        return commands
    }

    private fun deliverKeys() {
        val found = ArrayList(keys)
        when (op) {
            Op.CREATE -> finish { it.onKeysGenerated(ArrayList(words), found, ArrayList(found.filter { key -> key.coinType.utxoModel })) }
            Op.RESTORE -> finish { it.onResultsReceived(found) }
            Op.SCAN -> finish { it.onPublicKeysLoaded(found) }
            else -> finish { it.onInfoReceived(found) }
        }
    }

    /** Each signature is checked against its request's key and reported; the last one ends the operation. */
    private fun signed(result: CommandResult) {
        val i = ders.size
        val request = signRequests[i]
        val der = DerSignatureCodec.toDER(result.response)
        val rs = DerSignatureCodec.fromDER(der)
        val vrs = EthSignUtil.recoverSignature(rs, request.message, request.uncompressedPubKey)
        ders.add(der)
        rsSignatures.add(RsaKey(rs.first, rs.second))
        signatures.add(vrs)
        callback?.onSignatureReceived(vrs, der, i, if (vrs.r.isEmpty()) "signature does not match the key" else null)
        // The failed signature was the request's answer: the operation ends without a result.
        if (vrs.r.isEmpty()) return finish {}
        if (ders.size == signRequests.size) {
            finish { it.onSignResultsReady(ArrayList(rsSignatures), ArrayList(signatures), ArrayList(ders)) }
        }
    }

    private fun send(commands: List<CryptoCodec>) = card.sendCommands(*commands.toTypedArray())

    /** Ends the operation: the card is let go and the request hears that before its result. */
    private fun finish(report: (WalletCallback) -> Unit) {
        op = null
        card.close()
        val target = callback ?: return
        target.onDisconnected()
        try {
            report(target)
        } catch (e: Exception) {
            // A result the request cannot take (e.g. no entry it looks for) still answers it.
            target.onFailure(e)
        }
    }

    private fun fail(e: Throwable) {
        if (op == null) return
        finish { it.onFailure(e) }
    }

    companion object {
        /** PBKDF2 rounds of the BIP39 seed that the card runs itself; the host runs the other 2048 - n. */
        const val CARD_ROUNDS = 1024

        /** 128 bits of entropy: a 12-word mnemonic. */
        const val ENTROPY_BITS = 128

        /** The keys a new or restored wallet reports. */
        val ACCOUNT_COINS = listOf(CoinType.ETH, CoinType.BTC, CoinType.TRON, CoinType.LTC)
    }
}
