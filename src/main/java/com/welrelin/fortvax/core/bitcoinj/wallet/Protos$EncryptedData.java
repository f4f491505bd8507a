package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Protos$EncryptedData extends
        GeneratedMessageLite<Protos$EncryptedData, Protos$EncryptedData.EncryptedDataBuilder> implements
        MessageLiteOrBuilder {


    /**
     * <pre>
     * Initialisation vector for the encryption
     * </pre>
     */
    public ByteString getInitialisationVector() {
        return initialisationVector_;
    }

    public boolean hasInitialisationVector() {
        return ((bitField0_ & 0x00000001) != 0);
    }


    /**
     * <pre>
     * Encrypted private key to be used for the specific Key.
     * </pre>
     */
    public ByteString getEncryptedPrivateKey() {
        return encryptedPrivateKey_;
    }

    public boolean hasEncryptedPrivateKey() {
        return ((bitField0_ & 0x00000002) != 0);
    }


    public static final class EncryptedDataBuilder extends
            GeneratedMessageLite.Builder<Protos$EncryptedData, EncryptedDataBuilder> implements
            MessageLiteOrBuilder {
        private EncryptedDataBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }


    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Protos$EncryptedData();
            }
            case NEW_BUILDER: {
                return new EncryptedDataBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "initialisationVector_",
                        "encryptedPrivateKey_",
                };
                // Encoded field layout read by the protobuf lite runtime
                String info =
                        "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000" +
                                "\u0002\u0001\u150a\u0000\u0002\u150a\u0001";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protos$EncryptedData> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$EncryptedData.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Protos$EncryptedData>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return memoizedIsInitialized;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    public static Protos$EncryptedData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static EncryptedDataBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static EncryptedDataBuilder newBuilder(Protos$EncryptedData prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Protos$EncryptedData parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$EncryptedData parseDelimitedFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$EncryptedData parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$EncryptedData parseFrom(ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$EncryptedData parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$EncryptedData parseFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$EncryptedData parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$EncryptedData parseFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$EncryptedData parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$EncryptedData parseFrom(ByteBuffer data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$EncryptedData parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$EncryptedData parseFrom(byte[] data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    private Protos$EncryptedData() {
    }


    private void setInitialisationVector(
            ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        initialisationVector_ = value;
    }


    private void clearInitialisationVector() {
        bitField0_ = (bitField0_ & ~0x00000001);
        initialisationVector_ = getDefaultInstance().getInitialisationVector();
    }

    private void setEncryptedPrivateKey(
            ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        encryptedPrivateKey_ = value;
    }


    private void clearEncryptedPrivateKey() {
        bitField0_ = (bitField0_ & ~0x00000002);
        encryptedPrivateKey_ = getDefaultInstance().getEncryptedPrivateKey();
    }

    public static Parser<Protos$EncryptedData> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }


    private int bitField0_;
    // 2 = not yet checked, 1 = initialized, 0 = not initialized
    private byte memoizedIsInitialized = 2;
    private ByteString initialisationVector_ = ByteString.EMPTY;
    private ByteString encryptedPrivateKey_ = ByteString.EMPTY;
    private static final Protos$EncryptedData DEFAULT_INSTANCE
            = new Protos$EncryptedData();
    private static volatile Parser<Protos$EncryptedData> PARSER;

    public static final int INITIALISATION_VECTOR_FIELD_NUMBER = 1;
    public static final int ENCRYPTED_PRIVATE_KEY_FIELD_NUMBER = 2;

    static {
        GeneratedMessageLite.registerDefaultInstance(
                Protos$EncryptedData.class, DEFAULT_INSTANCE);
    }
}
