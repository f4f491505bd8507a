package app.script;

/**
 * Three single-key address kinds plus UNDEFINED; constant order fixes ordinal values, so new kinds
 * belong at the end.
 */
public enum AddressType {
  /// P2PKH type of address.
  ///
  /// ### Details
  /// - Legacy address Pay-to-Public-Key-Hash.
  P2PKH,

  /// P2SH-P2WPKH type address.
  ///
  /// ### Details
  /// - Nested SegWit(P2WPKH in P2SH).
  /// - SegWit compatible with old wallets.
  P2SH_P2WPKH,

  /// P2WPKH type address.
  ///
  /// ### Details
  /// - Native SegWit address with lower fees(Pay-to-Witness-Public-Key-Hash).
  /// - Not compatible with old wallets.
  P2WPKH,

  /// undefined type.
  UNDEFINED
}
