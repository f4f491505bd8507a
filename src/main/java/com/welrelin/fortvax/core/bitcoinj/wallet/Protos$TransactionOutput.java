package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import com.welrelin.fortvax.core.bitcoinj.wallet.TransactionOutputOrBuilder;

public final class Protos$TransactionOutput extends GeneratedMessageLite<Protos$TransactionOutput, Protos$TransactionOutput.Builder> implements TransactionOutputOrBuilder {
    private static final Protos$TransactionOutput DEFAULT_INSTANCE;
    public static final int SCRIPT_BYTES_FIELD_NUMBER = 2;
    public static final int SPENT_BY_TRANSACTION_HASH_FIELD_NUMBER = 3;
    public static final int SPENT_BY_TRANSACTION_INDEX_FIELD_NUMBER = 4;
    public static final int VALUE_FIELD_NUMBER = 1;
    private static volatile Parser<Protos$TransactionOutput> PARSER;
    private int bitField0_ = 0;
    private int spentByTransactionIndex_ = 0;
    private long value_ = 0;
    private byte memoizedIsInitialized = 2;
    private ByteString scriptBytes_ = ByteString.EMPTY;
    private ByteString spentByTransactionHash_ = ByteString.EMPTY;

    static {
        Protos$TransactionOutput defaultInstance = new Protos$TransactionOutput();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(Protos$TransactionOutput.class, defaultInstance);
    }

    private Protos$TransactionOutput() {
    }

    // Static entry points to the private mutators.
    public static void access$8800(
            Protos$TransactionOutput output,
            long value) {
        output.setValue(value);
    }

    public static void access$8900(
            Protos$TransactionOutput output) {
        output.clearValue();
    }

    public static void access$9000(
            Protos$TransactionOutput output,
            ByteString byteString) {
        output.setScriptBytes(byteString);
    }

    public static void access$9100(
            Protos$TransactionOutput output) {
        output.clearScriptBytes();
    }

    public static void access$9200(
            Protos$TransactionOutput output,
            ByteString byteString) {
        output.setSpentByTransactionHash(byteString);
    }

    public static void access$9300(
            Protos$TransactionOutput output) {
        output.clearSpentByTransactionHash();
    }

    public static void access$9400(
            Protos$TransactionOutput output,
            int value) {
        output.setSpentByTransactionIndex(value);
    }

    public static void access$9500(
            Protos$TransactionOutput output) {
        output.clearSpentByTransactionIndex();
    }

    private void clearScriptBytes() {
        this.bitField0_ &= -3;
        this.scriptBytes_ = getDefaultInstance().getScriptBytes();
    }

    private void clearSpentByTransactionHash() {
        this.bitField0_ &= -5;
        this.spentByTransactionHash_ = getDefaultInstance().getSpentByTransactionHash();
    }

    private void clearSpentByTransactionIndex() {
        this.bitField0_ &= -9;
        this.spentByTransactionIndex_ = 0;
    }

    private void clearValue() {
        this.bitField0_ &= -2;
        this.value_ = 0;
    }

    public static Protos$TransactionOutput getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(
            Protos$TransactionOutput output) {
        return DEFAULT_INSTANCE.createBuilder(output);
    }

    public static Protos$TransactionOutput parseDelimitedFrom(
            InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Protos$TransactionOutput parseDelimitedFrom(
            InputStream inputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Protos$TransactionOutput parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Protos$TransactionOutput parseFrom(
            ByteString byteString,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static Protos$TransactionOutput parseFrom(
            CodedInputStream codedInputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static Protos$TransactionOutput parseFrom(
            CodedInputStream codedInputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Protos$TransactionOutput parseFrom(
            InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Protos$TransactionOutput parseFrom(
            InputStream inputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Protos$TransactionOutput parseFrom(
            ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Protos$TransactionOutput parseFrom(
            ByteBuffer byteBuffer,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static Protos$TransactionOutput parseFrom(
            byte[] bytes) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static Protos$TransactionOutput parseFrom(
            byte[] bytes,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistryLite);
    }

    public static Parser<Protos$TransactionOutput> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setScriptBytes(
            ByteString byteString) {
        Objects.requireNonNull(byteString);
        this.bitField0_ |= 2;
        this.scriptBytes_ = byteString;
    }

    private void setSpentByTransactionHash(
            ByteString byteString) {
        Objects.requireNonNull(byteString);
        this.bitField0_ |= 4;
        this.spentByTransactionHash_ = byteString;
    }

    private void setSpentByTransactionIndex(
            int value) {
        this.bitField0_ |= 8;
        this.spentByTransactionIndex_ = value;
    }

    private void setValue(
            long value) {
        this.bitField0_ |= 1;
        this.value_ = value;
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke,
            Object arg0,
            Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Protos$TransactionOutput();
            case NEW_BUILDER:
                return new Builder(null);
            case BUILD_MESSAGE_INFO:
                // Field layout descriptor consumed by the lite runtime.
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0004\0\u0001\u0001\u0004\u0004\0\0\u0002\u0001\u1502\0\u0002\u150a\u0001\u0003\u100a\u0002\u0004\u1004\u0003", new Object[]{"bitField0_", "value_", "scriptBytes_", "spentByTransactionHash_", "spentByTransactionIndex_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Protos$TransactionOutput> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$TransactionOutput.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf(this.memoizedIsInitialized);
            case SET_MEMOIZED_IS_INITIALIZED:
                this.memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public ByteString getScriptBytes() {
        return this.scriptBytes_;
    }

    public ByteString getSpentByTransactionHash() {
        return this.spentByTransactionHash_;
    }

    public int getSpentByTransactionIndex() {
        return this.spentByTransactionIndex_;
    }

    public long getValue() {
        return this.value_;
    }

    public boolean hasScriptBytes() {
        return (this.bitField0_ & 2) != 0;
    }

    public boolean hasSpentByTransactionHash() {
        return (this.bitField0_ & 4) != 0;
    }

    public boolean hasSpentByTransactionIndex() {
        return (this.bitField0_ & 8) != 0;
    }

    public boolean hasValue() {
        return (this.bitField0_ & 1) != 0;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Protos$TransactionOutput, Builder> implements TransactionOutputOrBuilder {
        private Builder() {
            super(Protos$TransactionOutput.DEFAULT_INSTANCE);
        }

        public Builder(
                BuilderAccess access) {
            this();
        }
    }
}
