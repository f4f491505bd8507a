package app.wallet;

/**
 * Each constant carries the exact method string used on the channel; matching is by that string,
 * including its mixed case.
 */
public enum ChannelMethod {
  /// Read card information
  ReadCardStatus("read_card_status"),

  /// Create Wallet method
  CreateWallet("create_wallet"),

  /// Restore Wallet method
  RestoreWallet("restore_wallet"),

  /// Read account publickey method
  ReadAccountPublicKey("read_account_publicKey"),

  /// Read utxo address method
  ReadUtxoPublicKey("read_utxo_publicKey"),

  /// Reset Wallet method
  ResetWallet("reset_wallet"),

  /// New blockchain method
  NewBlockchain("new_blockchain"),

  /// Execute signing for the given parameters
  Sign("sign"),

  /// Stop scan NFC card
  StopScan("stop_scan"),

  /// Settle UTXO transaction
  SettleUtxoTransaction("settle_utxo_transaction");

  private final String methodKey;

  ChannelMethod(String methodKey) {
    this.methodKey = methodKey;
  }

  /**
   * Case matters here, so "read_account_publicKey" and "read_account_publickey" are different
   * keys.
   */
  public final String getMethodKey() {
    return methodKey;
  }
}
