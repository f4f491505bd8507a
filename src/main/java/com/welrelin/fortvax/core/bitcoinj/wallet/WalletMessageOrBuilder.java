/*
 * Marker interface adding nothing beyond the protobuf-lite read-only message view.
 */
package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.MessageLiteOrBuilder;

public interface WalletMessageOrBuilder extends MessageLiteOrBuilder {}
