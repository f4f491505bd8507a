package walletprotos;

import com.google.protobuf.MessageLiteOrBuilder;

/** Read side of the wallet's Protos$Extension: declares nothing beyond MessageLiteOrBuilder. */
public interface ExtensionOrBuilder extends MessageLiteOrBuilder {}
