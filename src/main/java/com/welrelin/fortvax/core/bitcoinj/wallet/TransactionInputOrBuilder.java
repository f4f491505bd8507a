package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.MessageLiteOrBuilder;

/** Read side of Protos$TransactionInput: declares nothing beyond MessageLiteOrBuilder. */
public interface TransactionInputOrBuilder extends MessageLiteOrBuilder {}
