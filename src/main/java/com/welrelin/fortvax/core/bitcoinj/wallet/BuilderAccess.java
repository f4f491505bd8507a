package com.welrelin.fortvax.core.bitcoinj.wallet;

/** Marks the Builder constructors that the message classes call as new Builder(null). */
final class BuilderAccess {
    private BuilderAccess() {
    }
}
