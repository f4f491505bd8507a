package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class Protos$DeterministicKey extends
        GeneratedMessageLite<Protos$DeterministicKey, Protos$DeterministicKey.DeterministicKeyBuilder> implements
        MessageLiteOrBuilder {


    public static final int CHAIN_CODE_FIELD_NUMBER = 1;
    public static final int PATH_FIELD_NUMBER = 2;
    public static final int ISSUED_SUBKEYS_FIELD_NUMBER = 3;
    public static final int LOOKAHEAD_SIZE_FIELD_NUMBER = 4;
    public static final int ISFOLLOWING_FIELD_NUMBER = 5;
    public static final int SIGSREQUIREDTOSPEND_FIELD_NUMBER = 6;
    private static final Protos$DeterministicKey DEFAULT_INSTANCE
            = new Protos$DeterministicKey();
    private static volatile Parser<Protos$DeterministicKey> PARSER;

    private int bitField0_;
    // 2 = not yet checked, 1 = initialized, 0 = not initialized
    private byte memoizedIsInitialized = 2;
    private ByteString chainCode_ = ByteString.EMPTY;
    private Internal.IntList path_ = emptyIntList();
    private int issuedSubkeys_;
    private int lookaheadSize_;
    private boolean isFollowing_;
    private int sigsRequiredToSpend_ = 1;

    static {
        GeneratedMessageLite.registerDefaultInstance(
                Protos$DeterministicKey.class, DEFAULT_INSTANCE);
    }


    public ByteString getChainCode() {
        return chainCode_;
    }

    public boolean hasChainCode() {
        return ((bitField0_ & 0x00000001) != 0);
    }


    public List<Integer> getPathList() {
        return path_;
    }

    public int getPathCount() {
        return path_.size();
    }

    public int getPath(int index) {
        return path_.getInt(index);
    }


    public int getIssuedSubkeys() {
        return issuedSubkeys_;
    }

    public boolean hasIssuedSubkeys() {
        return ((bitField0_ & 0x00000002) != 0);
    }


    public static final class DeterministicKeyBuilder extends
            GeneratedMessageLite.Builder<Protos$DeterministicKey, DeterministicKeyBuilder> implements
            MessageLiteOrBuilder {
        private DeterministicKeyBuilder() {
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
                return new Protos$DeterministicKey();
            }
            case NEW_BUILDER: {
                return new DeterministicKeyBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "chainCode_",
                        "path_",
                        "issuedSubkeys_",
                        "lookaheadSize_",
                        "isFollowing_",
                        "sigsRequiredToSpend_",
                };
                // Encoded field layout read by the protobuf lite runtime
                String info =
                        "\u0001\u0006\u0000\u0001\u0001\u0006\u0006\u0000\u0001" +
                                "\u0001\u0001\u150a\u0000\u0002\u001d\u0003\u100b\u0001\u0004\u100b" +
                                "\u0002\u0005\u1007\u0003\u0006\u100b\u0004";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Protos$DeterministicKey> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$DeterministicKey.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Protos$DeterministicKey>(DEFAULT_INSTANCE);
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

    public static Protos$DeterministicKey getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static DeterministicKeyBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static DeterministicKeyBuilder newBuilder(Protos$DeterministicKey prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Protos$DeterministicKey parseDelimitedFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$DeterministicKey parseDelimitedFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$DeterministicKey parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$DeterministicKey parseFrom(ByteString data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$DeterministicKey parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$DeterministicKey parseFrom(CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$DeterministicKey parseFrom(InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$DeterministicKey parseFrom(InputStream input,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$DeterministicKey parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$DeterministicKey parseFrom(ByteBuffer data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$DeterministicKey parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$DeterministicKey parseFrom(byte[] data,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    private Protos$DeterministicKey() {
    }

    private void setChainCode(
            ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        chainCode_ = value;
    }


    private void clearChainCode() {
        bitField0_ = (bitField0_ & ~0x00000001);
        chainCode_ = getDefaultInstance().getChainCode();
    }

    private void ensurePathIsMutable() {
        Internal.IntList tmp = path_;
        if (!tmp.isModifiable()) {
            path_ =
                    mutableCopy(tmp);
        }
    }

    private void setPath(
            int index, int value) {
        ensurePathIsMutable();
        path_.setInt(index, value);
    }

    private void addPath(int value) {
        ensurePathIsMutable();
        path_.addInt(value);
    }

    private void addAllPath(
            Iterable<? extends Integer> values) {
        ensurePathIsMutable();
        AbstractMessageLite.addAll(
                values, path_);
    }

    private void clearPath() {
        path_ = emptyIntList();
    }

    private void setIssuedSubkeys(int value) {
        bitField0_ |= 0x00000002;
        issuedSubkeys_ = value;
    }

    private void clearIssuedSubkeys() {
        bitField0_ = (bitField0_ & ~0x00000002);
        issuedSubkeys_ = 0;
    }


    public int getLookaheadSize() {
        return lookaheadSize_;
    }

    public boolean hasLookaheadSize() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    private void setLookaheadSize(int value) {
        bitField0_ |= 0x00000004;
        lookaheadSize_ = value;
    }

    private void clearLookaheadSize() {
        bitField0_ = (bitField0_ & ~0x00000004);
        lookaheadSize_ = 0;
    }


    public boolean getIsFollowing() {
        return isFollowing_;
    }

    public boolean hasIsFollowing() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    private void setIsFollowing(boolean value) {
        bitField0_ |= 0x00000008;
        isFollowing_ = value;
    }

    private void clearIsFollowing() {
        bitField0_ = (bitField0_ & ~0x00000008);
        isFollowing_ = false;
    }


    public int getSigsRequiredToSpend() {
        return sigsRequiredToSpend_;
    }

    public boolean hasSigsRequiredToSpend() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    private void setSigsRequiredToSpend(int value) {
        bitField0_ |= 0x00000010;
        sigsRequiredToSpend_ = value;
    }

    private void clearSigsRequiredToSpend() {
        bitField0_ = (bitField0_ & ~0x00000010);
        sigsRequiredToSpend_ = 1;
    }

    public static Parser<Protos$DeterministicKey> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
