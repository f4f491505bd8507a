package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.MessageLiteOrBuilder;

/** Read side of Protos$TransactionOutput: declares nothing beyond MessageLiteOrBuilder. */
public interface TransactionOutputOrBuilder extends MessageLiteOrBuilder {}
