/*
 * Signs a transaction on an NFC card for ETH, TRON, BTC, LTC or DOGE and answers the request with
 * the signed transaction. execute parses the JSON parameters, checks the tag and CA key, and loads
 * the tag, PIN and CA key into the shared card session. It then branches on the coin type. Each
 * branch builds a coin-specific request or UTXO plan, registers a WalletCallback on the session,
 * and only then calls signTransactions with a ConnectCallback. For UTXO coins, each input's
 * signature arrives through onSignatureReceived and is added to a second builder; for ETH and TRON
 * the whole signed transaction is assembled in onSignResultsReady.
 */
package app.nfc

import android.nfc.Tag
import app.common.Callback
import app.nfc.card.ByteUtils
import app.nfc.card.ConnectCallback
import app.nfc.wallet.AltP2pkhSignatureCollector
import app.nfc.wallet.EthTokenTransferEip1559Request
import app.nfc.wallet.EthTokenTransferLegacyRequest
import app.nfc.wallet.EthTransferEip1559Request
import app.nfc.wallet.EthTransferLegacyRequest
import app.nfc.wallet.NfcCardSession
import app.nfc.wallet.P2pkhSignatureCollector
import app.nfc.wallet.ScriptSignatureCollector
import app.nfc.wallet.TronTransferRequest
import app.nfc.wallet.WalletCallback
import ethsign.EcdsaSignature
import app.crypto.RsaKey
import app.script.AddressType
import app.script.AddressUtils
import app.script.TransactionBuilder
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.wallet.coinTypeFromId
import app.wallet2.AddressUtil
import app.wallet2.TxBuilder
import bitcoin.BitcoinCodec
import bitcoin.LtcAddressType
import bitcoin.TxBuilder as LtcTransactionBuilder
import com.welrelin.fortvax.core.blockchain.eth.EthSignUtil
import com.welrelin.fortvax.core.nfc.wallet.FVTrc20Hasher
import java.math.BigInteger
import keys.AddressEntry
import keys.CoinType
import transaction.params.CardSignRequest
import transaction.params.Eip1559ContractTransfer
import transaction.params.Eip1559Transfer
import transaction.params.LegacyContractTransfer
import transaction.params.LegacyTransfer
import transaction.params.TronTransfer
import transaction.params.Trc20Transfer
import transaction.params.UtxoTransferRequest

/**
 * One command object handles one signing request, and paramsJson is the only state it keeps
 * itself. The card session passed in is shared: execute writes its tag, PIN, CA key and callback
 * before starting the card operation.
 */
class SignTransactionCommand(
    id: String,
    tag: Tag?,
    private val paramsJson: String,
    fortVaxWallet: NfcCardSession,
) : WalletRequest(id, tag, null, "", null, fortVaxWallet) {
    /**
     * Returns as soon as the card operation has been started or the request rejected. A success
     * result is delivered later, from the WalletCallback registered in the chosen branch, not from
     * this method.
     */
    override fun execute(resultHandler: Callback) {
        // The JSON is parsed once here, and every branch reads its fields from this object,
        // including the coin-specific data passed on as transferData.
        val request = CardSignRequest(paramsJson)
        val cardId = request.cardId
        val connectedTag = this.tag
        // A missing tag is reported before the CA key is examined, so a request with both problems
        // gets TagConnectionFail.
        if (connectedTag==null) {
            sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
            return
        }
        // The || short-circuits, so an empty string never reaches hexToBytes. A non-empty string
        // that decodes to zero bytes is rejected the same way, so caPubKey is never set to an
        // empty array here.
        if (request.caPublicKey.isEmpty() || ByteUtils.hexToBytes(request.caPublicKey).isEmpty()) {
            sendErrorResponse(ErrorCode.InternalError, resultHandler, "ca key")
            return
        }
        val pin = request.pinCode
        // These three session fields are written before the coin branch runs. That includes
        // branches that later reject the request with InvalidParams, so a rejected request still
        // leaves them set on the shared session.
        wallet.tag = connectedTag
        wallet.pinCode = pin
        wallet.caPubKey = ByteUtils.hexToBytes(request.caPublicKey)
        // An id that maps to none of the five handled coins falls through to the final else and is
        // answered with InvalidParams and the message type invalid.
        val coinType = coinTypeFromId(request.type)
        val evmType = request.evmType
        val transactionType = request.transactionType
        val transferData = request.data
        when (coinType) {
            CoinType.ETH -> {
                // The inner when yields the request object and its chain id as a Pair. The
                // rejecting else returns from execute, so destructuring only happens for evm types
                // 1, 2 and 3. Types 1 and 2 both take the EIP-1559 path: for example, evmType 2
                // with transactionType native builds an EthTransferEip1559Request.
                val (signRequest, chainId) = when (evmType) {
                    1,2  -> {
                        // Only the exact string native selects a plain transfer. Every other
                        // value, including an empty one, is treated as a token contract transfer.
                        when (transactionType) {
                            "native" -> {
                                // Each nonce, gas, fee and amount field is converted to BigInteger
                                // here. A value that cannot be converted throws out of execute
                                // before any callback is registered or card session started.
                                val eip1559Tx = Eip1559Transfer(transferData)
                                val chainId = eip1559Tx.chainId
                                val signRequest = EthTransferEip1559Request(nonce = BigInteger(eip1559Tx.nonce),
                                    gasLimit = BigInteger(eip1559Tx.gasLimit),
                                    amount = BigInteger(eip1559Tx.amount),
                                    chainId = chainId,
                                    toAddress = eip1559Tx.toAddress,
                                    publicKey = eip1559Tx.publicKey,
                                    maxFeePerGas = BigInteger(eip1559Tx.maxFeePerGas),
                                    maxPriorityFee = BigInteger(eip1559Tx.maxPriorityFeePerGas))
                                Pair(signRequest, chainId)
                            }
                            else -> {
                                val eip1559TokenTx = Eip1559ContractTransfer(transferData)
                                val chainId = eip1559TokenTx.chainId
                                val signRequest = EthTokenTransferEip1559Request(
                                    nonce = BigInteger(eip1559TokenTx.nonce),
                                    gasLimit = BigInteger(eip1559TokenTx.gasLimit),
                                    amount = BigInteger(eip1559TokenTx.amount),
                                    chainId = chainId,
                                    toAddress = eip1559TokenTx.toAddress,
                                    publicKey = eip1559TokenTx.publicKey,
                                    maxFeePerGas = BigInteger(eip1559TokenTx.maxFeePerGas),
                                    maxPriorityFee = BigInteger(eip1559TokenTx.maxPriorityFeePerGas),
                                    contractAddress = eip1559TokenTx.contractAddress)
                                Pair(signRequest, chainId)
                            }
                        }
                    }
                    3    -> {
                        when (transactionType) {
                            "native" -> {
                                val legacyTx = LegacyTransfer(transferData)
                                val chainId = legacyTx.chainId
                                // These arguments are positional, so their order must match the
                                // EthTransferLegacyRequest constructor: nonce, gas price, gas
                                // limit, amount, destination, chain id, public key.
                                Pair(EthTransferLegacyRequest(BigInteger(legacyTx.nonce), BigInteger(legacyTx.gasPrice), BigInteger(legacyTx.gasLimit), BigInteger(legacyTx.amount), legacyTx.toAddress, chainId, legacyTx.publicKey), chainId)
                            }
                            else -> {
                                val legacyContractTx = LegacyContractTransfer(transferData)
                                val chainId = legacyContractTx.chainId
                                // Named arguments keep this call correct whatever the order of the
                                // constructor's parameters.
                                val signRequest = EthTokenTransferLegacyRequest(
                                    contractAddress = legacyContractTx.contractAddress,
                                    nonce = BigInteger(legacyContractTx.nonce),
                                    gasPrice = BigInteger(legacyContractTx.gasPrice),
                                    gasLimit = BigInteger(legacyContractTx.gasLimit),
                                    amount = BigInteger(legacyContractTx.amount),
                                    toAddress = legacyContractTx.toAddress,
                                    chainId = chainId,
                                    publicKey = legacyContractTx.publicKey)
                                Pair(signRequest, chainId)
                            }
                        }
                    }
                    else -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "evm type invalid")
                        return
                    }
                }

                // The callback is registered before signTransactions, so its handlers are in place
                // when the session starts signing. It closes over signRequest and chainId from the
                // Pair above.
                wallet.setCallback(object : WalletCallback {
                    override fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray, signIndex: Int, error: String?) {
                        // The ETH result is produced only in onSignResultsReady. This handler reports
                        // a verification error without touching the transaction.
                        if (error !=null) {
                            sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                        }
                    }

                    override fun onSignResultsReady(
                        cardSignResults: ArrayList<RsaKey>,
                        vrs: ArrayList<EcdsaSignature>,
                        derFormat: ArrayList<ByteArray>,
                    ) {
                        // Only the first card result and the first ECDSA value are used. first()
                        // throws NoSuchElementException if either list is empty.
                        val cardSignature = cardSignResults.first()
                        val ecdsa = vrs.first()
                        // signRequest has the common type of the four request classes, so each is
                        // smart-cast to read unsignRawTx. Only those four can reach here, so the
                        // final cast covers the legacy native transfer.
                        val unsignedTx = when (signRequest) {
                            is EthTokenTransferEip1559Request -> {
                                signRequest.unsignRawTx
                            }
                            is EthTransferEip1559Request -> {
                                signRequest.unsignRawTx
                            }
                            is EthTokenTransferLegacyRequest -> {
                                signRequest.unsignRawTx
                            }
                            else -> {
                                (signRequest as EthTransferLegacyRequest).unsignRawTx
                            }
                        }

                        // Both card values are padded to 32 bytes before building the signature
                        val signData = Sign.SignatureData(ecdsa.v, Numeric.toBytesPadded(cardSignature.r, 32), Numeric.toBytesPadded(cardSignature.s, 32))
                        // The recovery value v comes from the EcdsaSignature, while r and s come
                        // from the card result. web3j's toBytesPadded left-pads a shorter value,
                        // so a 31-byte r becomes 32 bytes with one leading zero, and it throws if
                        // a value needs more than 32 bytes. The chain id chosen for the request is
                        // passed in alongside.
                        val signedTx = EthSignUtil.signTransaction(unsignedTx, chainId, signData)
                        // The reply carries requestId, which ties it to this request, and wraps
                        // the signed transaction through ResultMapper.toSignMap.
                        val result = Result.success(RpcResponses.resultMapResponse(requestId,
                            ResultMapper.toSignMap(signedTx)))
                        resultHandler.invoke(result)
                    }

                    // Errors raised by the card session are passed to handleError with the same
                    // resultHandler, instead of being answered here.
                    override fun onFailure(throwable: Throwable) {
                        handleError(throwable, resultHandler)
                    }

                    // Nothing is reported when signing starts.
                    override fun onStarted() {}

                    override fun onDisconnected() {
                        eventSink?.success(disconnectResponse())

                    }
                })
                // This ConnectCallback's onConnectFailed both emits the connect-fail event and
                // fails the request. The WalletCallback's onDisconnected only emits the disconnect
                // event and leaves the request unanswered.
                wallet.signTransactions(cardId, object : ConnectCallback {
                    // A successful connection needs no action. The answer comes from the
                    // WalletCallback registered above.
                    override fun onConnected() {

                    }

                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                }, signRequest)
            }
            CoinType.TRON -> {
                // The same native rule applies here, and any other value builds a TRC-20 request.
                // The TRC-20 amount goes through BigInteger.valueOf, so it arrives as a Long,
                // while the native amount is passed through unchanged.
                val signRequest = when (transactionType) {
                    "native" -> {
                        val tronTransaction = TronTransfer(transferData)
                        // Positional arguments: the order must match the TronTransferRequest
                        // constructor, namely from address, to address, amount, block and public
                        // key.
                        TronTransferRequest(tronTransaction.fromAddress, tronTransaction.toAddress, tronTransaction.amount, tronTransaction.block, tronTransaction.publicKey)
                    }
                    else -> {
                        val tronData = Trc20Transfer(transferData)
                        FVTrc20Hasher(tronData.contractAddress, tronData.fromAddress, tronData.toAddress, BigInteger.valueOf(tronData.amount), tronData.block, tronData.publicKey)
                    }
                }
                // Unlike ETH, neither TRON request here reads the card result list. Each builds
                // its signed bytes from the full vrs list, which are then hex-encoded.
                wallet.setCallback(object : WalletCallback {
                    override fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray, signIndex: Int, error: String?) {
                        if (error !=null) {
                            sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                        }
                    }

                    override fun onSignResultsReady(cardSignResults: ArrayList<RsaKey>, vrs: ArrayList<EcdsaSignature>, derFormat: ArrayList<ByteArray>) {
                        when (signRequest) {
                            is TronTransferRequest -> {
                                val signedTx = signRequest.buildSignedTransaction(vrs)
                                val signedTxStr = ByteUtils.bytesToHex(signedTx)
                                val result = Result.success(RpcResponses.resultMapResponse(requestId, ResultMapper.toSignMap(signedTxStr)))
                                resultHandler.invoke(result)
                            }
                            is FVTrc20Hasher -> {
                                val signedTx = signRequest.buildSignedTransaction(vrs)
                                val signedTxStr = ByteUtils.bytesToHex(signedTx)
                                val result = Result.success(RpcResponses.resultMapResponse(requestId, ResultMapper.toSignMap(signedTxStr)))
                                resultHandler.invoke(result)
                            }
                            else -> {
                                // A request of any other type is answered as a verification
                                // failure.
                                sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                            }
                        }
                    }

                    override fun onFailure(throwable: Throwable) {
                        handleError(throwable, resultHandler)
                    }

                    override fun onStarted() {}

                    override fun onDisconnected() {
                        eventSink?.success(disconnectResponse())
                    }
                })
                // Connect failure is handled as in the ETH branch: the connect-fail event is
                // emitted and the request is answered with TagConnectionFail.
                wallet.signTransactions(cardId, object : ConnectCallback {
                    override fun onConnected() {

                    }

                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                }, signRequest)
            }
            CoinType.BTC -> {
                // The UTXO flow uses two builders. builder selects coins and produces the unsigned
                // plan, and signedBuilder is filled with signed inputs and the plan's outputs as
                // the card returns signatures.
                val utxoRequest = UtxoTransferRequest(transferData)
                val builder = TransactionBuilder()
                // Every candidate UTXO is offered to the builder, and the coin selection below
                // picks from them.
                utxoRequest.candidateUtxos.forEach { candidateUtxo ->
                    builder.addUtxo(candidateUtxo.toWalletUtxo())
                }

                // The destination's address type decides which output script is added. An address
                // that cannot be classified ends the request with InvalidParams before any fee
                // calculation or card work.
                when (AddressUtils.addressType(utxoRequest.toAddress)) {
                    AddressType.P2PKH -> builder.addP2pkhOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    AddressType.P2SH_P2WPKH -> builder.addP2shOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    AddressType.P2WPKH -> builder.addP2wpkhOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    AddressType.UNDEFINED -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        return
                    }
                    else -> {

                    }
                }
                // The fee returned by coin selection at the requested fee rate is captured here.
                // The callback later passes it to serialize when the signed transaction is
                // written.
                val fee = builder.selectCoins(utxoRequest.feeRate.toLong())
                // Starts empty. It only receives inputs from onSignatureReceived and outputs from
                // onSignResultsReady.
                val signedBuilder = TransactionBuilder()


                // The sending key is described from fromPublicKey. Because keys is a one-element
                // list, this entry is the only one the collector has to hand back from getUsedKey.
                val addressEntry = AddressEntry().apply {
                    index = utxoRequest.fromPublicKey.addressIndex
                    uncompressedKey = utxoRequest.fromPublicKey.uncompressedKey
                    compressedKey = utxoRequest.fromPublicKey.compressedKey
                    change = utxoRequest.fromPublicKey.change
                    this.coinType = coinTypeFromId(utxoRequest.fromPublicKey.type)
                }

                // build turns the selected coins and added output into the plan. The callbacks
                // later read its txInputs by signIndex and copy its txOutputs.
                val settlement = builder.build(addressEntry)
                val keys = arrayListOf(addressEntry)
                // For UTXO coins, signTransactions receives this collector instead of a request
                // object.
                val signCollector = P2pkhSignatureCollector(settlement, keys)

                wallet.setCallback(object : WalletCallback {
                    override fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray,
                                                     signIndex: Int, error: String?) {
                        if (error !=null) {
                            sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                            // On a verification error the input is not added and the method
                            // returns, after the error response has been sent.
                            return
                        }
                        // Each signed input is rebuilt into the second builder as its signature arrives
                        val input = settlement.txInputs[signIndex]
                        // signIndex picks both the planned input and its key, so it must be a
                        // valid index into settlement.txInputs. The rebuilt input keeps the
                        // amount, referenced outpoint, previous output script and type, and
                        // replaces only the script signature and witness.
                        val key = signCollector.getUsedKey(signIndex)
                        val witness = AddressUtils.buildWitness(derFormat, key)
                        val scriptSig = AddressUtils.buildScriptSig(key)

                        val txInput = TransactionBuilder.TxInput(
                            input.amount, input.refTxHash, input.refTxIndex,
                            scriptSig, input.refPkScript, witness, input.type)
                        // Inputs are appended in the order their signatures arrive, and serialize
                        // writes them in that order.
                        signedBuilder.addInput(txInput)
                    }

                    // The three result lists are not read here. The transaction comes from the
                    // inputs collected above plus the plan's outputs, copied in plan order.
                    override fun onSignResultsReady(cardSignResults: ArrayList<RsaKey>,vrs: ArrayList<EcdsaSignature>,derFormat: ArrayList<ByteArray>) {
                        settlement.txOutputs.forEach { txOut->
                            signedBuilder.addOutput(txOut)
                        }
                        // serialize receives the fee chosen by selectCoins before signing began.
                        val signedTx = signedBuilder.serialize(fee)
                        val signedTxStr = ByteUtils.bytesToHex(signedTx)
                        val result = Result.success(RpcResponses.resultMapResponse(requestId, ResultMapper.toSignMap(signedTxStr)))
                        resultHandler.invoke(result)
                    }

                    override fun onFailure(throwable: Throwable) {
                        handleError(throwable, resultHandler)
                    }

                    override fun onStarted() {}

                    override fun onDisconnected() {
                        eventSink?.success(disconnectResponse())
                    }
                })
                wallet.signTransactions(cardId, object : ConnectCallback {
                    override fun onConnected() {

                    }

                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                }, signCollector)
            }
            CoinType.LTC -> {
                // Litecoin follows the BTC flow with the aliased builder and BitcoinCodec.
                // selectUtxos, buildTxPlan, addTxInput and buildRawTx play the roles that
                // selectCoins, build, addInput and serialize play above.
                val utxoRequest = UtxoTransferRequest(transferData)
                val builder = LtcTransactionBuilder()
                utxoRequest.candidateUtxos.forEach { candidateUtxo ->
                    builder.addUtxo(candidateUtxo.toOutputUtxo())
                }

                // BitcoinCodec classifies the destination here. An UNDEFINED result rejects the
                // request before coin selection.
                when (BitcoinCodec.addressType(utxoRequest.toAddress)) {
                    LtcAddressType.P2PKH -> builder.addP2pkhOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    LtcAddressType.P2SH_P2WPKH -> builder.addP2shOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    LtcAddressType.P2WPKH -> builder.addP2wpkhOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    LtcAddressType.UNDEFINED -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        return
                    }
                    else -> {

                    }
                }
                // As in the BTC branch, the returned fee is kept and passed to buildRawTx once
                // every signature has been collected.
                val fee = builder.selectUtxos(utxoRequest.feeRate.toLong())
                val signedBuilder = LtcTransactionBuilder()


                val addressEntry = AddressEntry().apply {
                    index = utxoRequest.fromPublicKey.addressIndex
                    uncompressedKey = utxoRequest.fromPublicKey.uncompressedKey
                    compressedKey = utxoRequest.fromPublicKey.compressedKey
                    change = utxoRequest.fromPublicKey.change
                    this.coinType = coinTypeFromId(utxoRequest.fromPublicKey.type)
                }

                val settlement = builder.buildTxPlan(addressEntry)
                val keys = arrayListOf(addressEntry)
                val signCollector = AltP2pkhSignatureCollector(settlement, keys)

                wallet.setCallback(object : WalletCallback {
                    override fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray,
                                                     signIndex: Int, error: String?) {
                        if (error !=null) {
                            sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                            return
                        }
                        val input = settlement.txInputs[signIndex]
                        val key = signCollector.getUsedKey(signIndex)
                        // The value from buildSignatureScript goes into the witness slot of the
                        // rebuilt input, and the value from p2shScript goes into its
                        // script-signature slot.
                        val witness = BitcoinCodec.buildSignatureScript(derFormat, key)
                        val redeemScript = BitcoinCodec.p2shScript(key)
                        val txInput = LtcTransactionBuilder.TxInput(
                            input.amount, input.refTxHash, input.refTxIndex,
                            redeemScript, input.refPkScript, witness, input.type)
                        signedBuilder.addTxInput(txInput)
                    }

                    override fun onSignResultsReady(cardSignResults: ArrayList<RsaKey>,vrs: ArrayList<EcdsaSignature>,derFormat: ArrayList<ByteArray>) {
                        settlement.txOutputs.forEach { txOut->
                            signedBuilder.addTxOutput(txOut)
                        }
                        // The raw transaction is written with the fee from selectUtxos and
                        // returned as a hex string.
                        val signedTx = signedBuilder.buildRawTx(fee)
                        val signedTxStr = ByteUtils.bytesToHex(signedTx)
                        val result = Result.success(RpcResponses.resultMapResponse(requestId, ResultMapper.toSignMap(signedTxStr)))
                        resultHandler.invoke(result)
                    }

                    override fun onFailure(throwable: Throwable) {
                        handleError(throwable, resultHandler)
                    }

                    override fun onStarted() {}

                    override fun onDisconnected() {
                        eventSink?.success(disconnectResponse())
                    }
                })
                wallet.signTransactions(cardId, object : ConnectCallback {
                    override fun onConnected() {

                    }

                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                }, signCollector)
            }
            CoinType.DOGE -> {
                // For DOGE, the fee rate is given to each TxBuilder constructor instead of to coin
                // selection, so selectUtxos takes no argument.
                val utxoRequest = UtxoTransferRequest(transferData)
                val builder = TxBuilder(utxoRequest.feeRate.toLong())
                utxoRequest.candidateUtxos.forEach { candidateUtxo ->
                    builder.addUtxo(candidateUtxo.toWalletUtxo())
                }

                // Only P2PKH destinations are accepted. Every other type, recognised or not, is
                // answered with InvalidParams.
                when (AddressUtil.addressType(utxoRequest.toAddress)) {
                    AddressType.P2PKH -> {
                        builder.addOutput(utxoRequest.toAddress, utxoRequest.sendAmount)
                    }
                    else -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        return
                    }
                }
                val coinCode = utxoRequest.coinCode
                // The coin code is checked after the output is added but before coin selection, so
                // a missing code stops the request before any card work.
                if (coinCode==null) {
                    sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler, "coinCode null")
                    return
                }
                val fee = builder.selectUtxos()
                val signedBuilder = TxBuilder(utxoRequest.feeRate.toLong())


                val addressEntry = AddressEntry().apply {
                    index = utxoRequest.fromPublicKey.addressIndex
                    uncompressedKey = utxoRequest.fromPublicKey.uncompressedKey
                    compressedKey = utxoRequest.fromPublicKey.compressedKey
                    change = utxoRequest.fromPublicKey.change
                    this.coinType = coinTypeFromId(utxoRequest.fromPublicKey.type)
                }

                val settlement = builder.buildSettleTx(addressEntry)
                // The coin code must decode to at least two bytes, since index 1 is read on the
                // next line; a shorter code throws there.
                val keys = arrayListOf(addressEntry)
                // The second byte of the coin code is handed to the signature collector
                val signCollector = ScriptSignatureCollector(settlement, keys, ByteUtils.hexToBytes(coinCode)[1])

                wallet.setCallback(object : WalletCallback {
                    override fun onSignatureReceived(vrs: EcdsaSignature, derFormat: ByteArray,
                                                     signIndex: Int, error: String?) {
                        if (error !=null) {
                            sendErrorResponse(ErrorCode.InternalError, resultHandler, "sign verify fail")
                            return
                        }
                        // DOGE inputs carry only a script signature: this TxInput takes no witness
                        // argument, unlike the BTC and LTC inputs.
                        val input = settlement.txInputs[signIndex]
                        val key = signCollector.getUsedKey(signIndex)
                        val scriptSig = AddressUtil.buildScriptSig(derFormat, key)

                        val txInput = TxBuilder.TxInput(
                            input.amount, input.refTxHash, input.refTxIndex,
                            scriptSig, input.refPkScript, input.type)

                        // Signed inputs are appended in arrival order, as in the other UTXO
                        // branches.
                        signedBuilder.addSettleInput(txInput)
                    }

                    override fun onSignResultsReady(cardSignResults: ArrayList<RsaKey>,vrs: ArrayList<EcdsaSignature>,derFormat: ArrayList<ByteArray>) {
                        settlement.txOutputs.forEach { txOut->
                            signedBuilder.addTxOutput(txOut)
                        }
                        // serializeTx uses the fee returned by selectUtxos, computed at the rate
                        // given to the first builder.
                        val signedTx = signedBuilder.serializeTx(fee)
                        val signedTxStr = ByteUtils.bytesToHex(signedTx)
                        val result = Result.success(RpcResponses.resultMapResponse(requestId, ResultMapper.toSignMap(signedTxStr)))
                        resultHandler.invoke(result)
                    }

                    override fun onFailure(throwable: Throwable) {
                        handleError(throwable, resultHandler)
                    }

                    override fun onStarted() {}

                    override fun onDisconnected() {
                        eventSink?.success(disconnectResponse())
                    }
                })
                // Connect failure is handled as in the other branches: the connect-fail event is
                // emitted, then the request is answered with TagConnectionFail.
                wallet.signTransactions(cardId, object : ConnectCallback {
                    override fun onConnected() {

                    }

                    override fun onConnectFailed() {
                        eventSink?.success(connectFailResponse())
                        sendErrorResponse(ErrorCode.TagConnectionFail, resultHandler)
                    }
                }, signCollector)
            }
            else -> sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "type invalid")
        }
    }
}
