/*
 * Empty interface; implementers need only the inherited protobuf-lite read methods.
 */
package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.MessageLiteOrBuilder;

public interface WalletRecordOrBuilder extends MessageLiteOrBuilder {}
