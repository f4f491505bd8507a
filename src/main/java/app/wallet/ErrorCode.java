package app.wallet;

/**
 * Codes fall into bands: -1 to -5 cover device and NFC conditions, -32600 to -32700 reuse the
 * JSON-RPC 2.0 error codes, -12xxx covers card-operation results, and -13xxx covers card state.
 */
public enum ErrorCode {
    /// Unknown or unclear error.
    Undefined(-1, "Undefined"),

    /// Wrong tag. Tag is not supported.
    TagNotSupported(-2, "TagNotSupported"),

    /// NFC is not enabled.
    NfcNeedsEnable(-3, "NfcNeedsEnable"),

    /// Failed connection to the tag.
    TagConnectionFail(-4, "TagConnectionFail"),

    /// Hardware failure.
    HardwareError(-5, "HardwareError"),

    /// The request is invalid
    InvalidRequest(-32600, "InvalidRequest"),

    /// Method not found.
    MethodNotFound(-32601, "MethodNotFound"),

    /// The parameters cannot be parsed.
    InvalidParams(-32602, "InvalidParams"),

    /// Other errors.
    InternalError(-32603, "InternalError"),

    /// Parser can not recognize the request method.
    ParserError(-32700, "ParserError"),

    /// The tag can't recognize the applet or tag lost
    UnidentifiedApplet(-12001, "unidentifiedApplet"),

    /// Tag return the err Class
    Cla(-12002, "cla"),

    /// Tag return the wrong INS
    Ins(-12003, "ins"),

    /// Tag return the wrong Slot
    P1P2(-12004, "p1p2"),

    /// Tag return the length error
    Lcle(-12005, "lcle"),

    /// Card Certificate fail
    CardCertFail(-12100, "cardCertFail"),

    /// Failed to read the current certificate status from the card; Card Certificate needed
    CardCertStateError(-12101, "cardCertStateError"),

    /// Wrong PIN format
    PasswordFormat(-12150, "passwordFormat"),

    /// Failed to build a password to interact with the tag
    PasswordBuild(-12151, "passwordBuild"),

    /// Wrong Password
    PasswordAuth(-12152, "passwordAuth"),

    /// Incorrect status occurred Set the Tag with Status as expect
    PasswordStateError(-12153, "passwordStateError"),

    /// Failed to create an authentication code
    BuildSkAuth(-12200, "buildSkAuth"),

    /// Failed to generate a random key part
    BuildSkEpinCertRandom(-12201, "buildSkEpinCertRandom"),

    /// Failed to locate the password protection
    BuildSkNoInitPassword(-12202, "buildSkNoInitPassword"),

    /// Password protection limit reached
    BuildSkPinLimited(-12203, "buildSkPinLimited"),

    /// Unexpected status Set the status as expected
    BuildSkStateError(-12204, "buildSkStateError"),

    /// Failed to create the mnemonic: One of the following - Failed to create a string of characters - Failed to build the command
    MenmonicBuild(-12250, "menmonicBuild"),

    /// Unexpected status Set the status as expected
    MenmonicStateError(-12251, "menmonicStateError"),

    /// Failed to create MAC
    MenmonicMac(-12252, "menmonicMac"),

    /// Failed to create a wallet: One of the following - Failed to build a password for tag - Failed to build a random for the component of public key - Failed to build a command using the parameters provided
    CreateWalletBuild(-12300, "createWalletBuild"),

    /// Not expected status Set the status as expected
    CreateWalletStateError(-12301, "createWalletStateError"),

    /// Failed to create MAC
    CreateWalletMac(-12302, "createWalletMac"),

    /// Failed to build wallet recovery: One of the following - Failed to build a password for tag - Failed to generate the password for decryption key - Failed to decrypt a wallet - Failed to build the command
    RecoveryWalletBuild(-12350, "recoveryWalletBuild"),

    /// Unexpected status Set the status as expected
    RecoveryWalletStateError(-12351, "recoveryWalletStateError"),

    /// Failed to create MAC
    RecoveryWalletMac(-12352, "recoveryWalletMac"),

    /// Unexpected status Set the status as expected
    RetrievePublicState(-12400, "retrievePublicState"),

    /// Failed to get authentication code
    RetrievePublicAuth(-12401, "retrievePublicAuth"),

    /// Failed to convert the key path into an index form
    RetrievePublicIndex(-12402, "retrievePublicIndex"),

    /// Failed to create MAC
    RetrievePublicWallet(-12403, "retrievePublicWallet"),

    /// Failed to get authentication code
    TxSignAuth(-12450, "txSignAuth"),

    /// Unexpected state Set the status as expected
    TxSignState(-12451, "txSignState"),

    /// The wallet is not configured on the card
    TxSignNoWallet(-12452, "txSignNoWallet"),

    /// Failed to change a password
    ChangePasswordModified(-12500, "changePasswordModified"),

    /// Not expected status, Set the status to meet your needs
    ChangePasswordStateError(-12501, "changePasswordStateError"),

    /// Failed to create auth code and mac
    ChangePasswordAuth(-12502, "changePasswordAuth"),

    /// Password protection is not initialized
    ChangePasswordNotInit(-12503, "changePasswordNotInit"),

    /// Coin type, network, address type inconsistent with the alg
    NewBlockchainAlgError(-12550, "newBlockchainAlgError"),

    /// Failed to create authentication code
    NewBlockchainAuthError(-12551, "newBlockchainAuthError"),

    /// Command is not supported
    NewBlockchainCommandNotSupport(-12552, "newBlockchainCommandNotSupport"),

    /// Failed to create blockchain
    NewBlockchainCreateFail(-12553, "newBlockchainCreateFail"),

    /// Wallet information hasn't been set
    NewBlockchainNoWallet(-12554, "newBlockchainNoWallet"),

    /// Wallet Blockchain count has reached the limit
    NewBlockchainWalletLimited(-12555, "newBlockchainWalletLimited"),

    /// Unexpected status
    NewBlockchainStateError(-12556, "newBlockchainStateError"),

    /// Failed to create authentication code
    WalletInfoAuthError(-12600, "walletInfoAuthError"),

    /// Tag is not in the expected state
    WalletInfoStateError(-12601, "walletInfoStateError"),

    /// PIN is wrong
    CardIncorrect(-13000, "cardIncorrect"),

    /// Tag is locked
    CardLocked(-13001, "cardLocked"),

    /// Tag is lost during connection
    TagLoss(-13002, "tagLoss"),

    /// Certificate is failed
    CaFail(-13003, "caFail");

    /**
     * Each constant fixes its pair at declaration, so the values never change at runtime.
     */
    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The explicit number, not the ordinal, identifies an error; reordering constants leaves every
     * code unchanged.
     */
    public final int getCode() {
        return code;
    }

    /**
     * The message is a short key, not readable text. It repeats the constant name, with a
     * lowercase first letter from UnidentifiedApplet onward.
     */
    public final String getMessage() {
        return message;
    }
}
