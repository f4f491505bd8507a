/*
 * Estimates the network fee for sending params.amount to params.address from a given set of UTXOs,
 * and reports the result through resultHandler. It picks one of three transaction builders by
 * params.type (2, 6 or 12). Each branch loads every UTXO into its builder and adds one output
 * whose script form follows the detected address type. It then runs coin selection at
 * params.feeRate and wraps the returned fee with ResultMapper.toEstimateFeeMap. A shortfall in
 * funds is still answered as a success carrying the builder's fee, while an unknown type, a
 * rejected address or any other selection error becomes an InvalidParams error response.
 */
package app.nfc

import app.nfc.wallet.NfcCardSession
import app.script.AddressType
import app.script.AddressUtils
import app.script.TransactionBuilder
import app.wallet.ErrorCode
import app.wallet.RpcResponses
import app.wallet2.AddressUtil
import app.wallet2.TxBuilder
import errors.InsufficientFundsException
import errors.InsufficientFundsException2
import bitcoin.BitcoinCodec
import bitcoin.LtcAddressType
import bitcoin.TxBuilder as LtcTxBuilder
import app.nfc.params.SettleUtxoParams

/**
 * WalletRequest gets no tag, card id or pin and an empty CA key, because execute reads only params
 * and requestId.
 */
class EstimateFeeCommand(
    requestId: String,
    private val params: SettleUtxoParams,
    cardSession: NfcCardSession,
) : WalletRequest(requestId, null, null, "", null,cardSession) {

    override fun execute(resultHandler: (Result<Any>) -> Unit) {
        when (params.type) {
            2 -> {
                // Branch 2 feeds each entry's utxo into TransactionBuilder, whose selectCoins
                // takes the fee rate at selection time.
                val tb = TransactionBuilder()
                params.utxos.forEach {
                    tb.addUtxo(it.utxo)
                }
                // The output method has to match the address's script form, and an address that
                // AddressUtils cannot classify ends the request before any selection runs.
                when(AddressUtils.addressType(params.address)) {
                    AddressType.P2PKH -> tb.addP2pkhOutput(params.address, params.amount)
                    AddressType.P2SH_P2WPKH -> tb.addP2shOutput(params.address, params.amount)
                    AddressType.P2WPKH -> tb.addP2wpkhOutput(params.address, params.amount)
                    AddressType.UNDEFINED -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        // This returns from execute, not just from the when, so no second response
                        // is sent for the same request.
                        return
                    }
                    else -> {}
                }
                try {
                    val fee = tb.selectCoins(params.feeRate)
                    resultHandler(Result.success(
                        RpcResponses.resultMapResponse(
                            requestId,
                            ResultMapper.toEstimateFeeMap(fee)
                        )
                    ))
                } catch (e: Exception) {
                    // The builder's shortfall exception carries the fee it worked out, so the
                    // caller still gets an estimate when the UTXOs do not cover the amount plus
                    // the fee.
                    if (e is InsufficientFundsException) {
                        resultHandler(Result.success(
                            RpcResponses.resultMapResponse(
                                requestId,
                                ResultMapper.toEstimateFeeMap(e.fee)
                            )
                        ))
                    } else {
                        // Every other exception from selection is collapsed into one generic
                        // InvalidParams error, and its own message is not passed on.
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "estimateNetworkFee error")
                    }
                }
            }
            6 -> {
                // Branch 6 uses the bitcoin package builder with each entry's rawUtxo and
                // classifies the address with BitcoinCodec into LtcAddressType values.
                val tb = LtcTxBuilder()
                params.utxos.forEach {
                    tb.addUtxo(it.rawUtxo)
                }
                when(BitcoinCodec.addressType(params.address)) {
                    LtcAddressType.P2PKH -> tb.addP2pkhOutput(params.address, params.amount)
                    LtcAddressType.P2SH_P2WPKH -> tb.addP2shOutput(params.address, params.amount)
                    LtcAddressType.P2WPKH -> tb.addP2wpkhOutput(params.address, params.amount)
                    LtcAddressType.UNDEFINED -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        return
                    }
                    else -> {}
                }
                try {
                    val fee = tb.selectUtxos(params.feeRate)
                    resultHandler(Result.success(
                        RpcResponses.resultMapResponse(
                            requestId,
                            ResultMapper.toEstimateFeeMap(fee)
                        )
                    ))
                } catch (e: Exception) {
                    // This builder signals a shortfall with InsufficientFundsException2, so only
                    // that type is turned into a fee result here.
                    if (e is InsufficientFundsException2) {
                        resultHandler(Result.success(
                            RpcResponses.resultMapResponse(
                                requestId,
                                ResultMapper.toEstimateFeeMap(e.fee)
                            )
                        ))
                    } else {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "estimateNetworkFee error")
                    }
                }
            }
            12 -> {
                // Branch 12 fixes the fee rate in the TxBuilder constructor, so selectUtxos below
                // takes no argument.
                val tx = TxBuilder(params.feeRate)
                params.utxos.forEach {
                    tx.addUtxo(it.utxo)
                }
                // Only P2PKH is accepted here, and every other classification, including the
                // segwit forms the other branches accept, is answered as an invalid address.
                when(AddressUtil.addressType(params.address)) {
                    AddressType.P2PKH -> {
                        tx.addOutput(params.address, params.amount)
                        try {
                            val fee = tx.selectUtxos()
                            resultHandler(Result.success(
                                RpcResponses.resultMapResponse(
                                    requestId,
                                    ResultMapper.toEstimateFeeMap(fee)
                                )
                            ))
                        } catch (e: Exception) {
                            if (e is InsufficientFundsException) {
                                resultHandler(Result.success(
                                    RpcResponses.resultMapResponse(
                                        requestId,
                                        ResultMapper.toEstimateFeeMap(e.fee)
                                    )
                                ))
                            } else {
                                sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "estimateNetworkFee error")
                            }
                        }
                    }
                    else -> {
                        sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "to address invalid")
                        return
                    }
                }

            }
            else -> {
                // An unrecognised type value gets an error and no builder is created.
                sendErrorResponse(ErrorCode.InvalidParams, resultHandler, "type invalid")
            }
        }
    }

}
