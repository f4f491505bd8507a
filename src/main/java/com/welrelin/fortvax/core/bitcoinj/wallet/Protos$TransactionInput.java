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

import com.welrelin.fortvax.core.bitcoinj.wallet.TransactionInputOrBuilder;

public final class Protos$TransactionInput extends GeneratedMessageLite<Protos$TransactionInput, Protos$TransactionInput.Builder> implements TransactionInputOrBuilder {
    private static final Protos$TransactionInput DEFAULT_INSTANCE;
    public static final int SCRIPT_BYTES_FIELD_NUMBER = 3;
    public static final int SEQUENCE_FIELD_NUMBER = 4;
    private static volatile Parser<Protos$TransactionInput> PARSER = null;
    public static final int TRANSACTION_OUT_POINT_HASH_FIELD_NUMBER = 1;
    public static final int TRANSACTION_OUT_POINT_INDEX_FIELD_NUMBER = 2;
    public static final int VALUE_FIELD_NUMBER = 5;
    public static final int WITNESS_FIELD_NUMBER = 6;
    private int bitField0_ = 0;
    private int sequence_ = 0;
    private int transactionOutPointIndex_ = 0;
    private long value_ = 0;
    private Protos$ScriptWitness witness_ = null;
    private byte memoizedIsInitialized = 2;
    private ByteString transactionOutPointHash_ = ByteString.EMPTY;
    private ByteString scriptBytes_ = ByteString.EMPTY;

    static {
        Protos$TransactionInput defaultInstance = new Protos$TransactionInput();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(Protos$TransactionInput.class, defaultInstance);
    }

    private Protos$TransactionInput() {
    }

    // Static entry points to the private mutators.
    public static void access$7300(
            Protos$TransactionInput input,
            ByteString byteString) {
        input.setTransactionOutPointHash(byteString);
    }

    public static void access$7400(
            Protos$TransactionInput input) {
        input.clearTransactionOutPointHash();
    }

    public static void access$7500(
            Protos$TransactionInput input,
            int value) {
        input.setTransactionOutPointIndex(value);
    }

    public static void access$7600(
            Protos$TransactionInput input) {
        input.clearTransactionOutPointIndex();
    }

    public static void access$7700(
            Protos$TransactionInput input,
            ByteString byteString) {
        input.setScriptBytes(byteString);
    }

    public static void access$7800(
            Protos$TransactionInput input) {
        input.clearScriptBytes();
    }

    public static void access$7900(
            Protos$TransactionInput input,
            int value) {
        input.setSequence(value);
    }

    public static void access$8000(
            Protos$TransactionInput input) {
        input.clearSequence();
    }

    public static void access$8100(
            Protos$TransactionInput input,
            long value) {
        input.setValue(value);
    }

    public static void access$8200(
            Protos$TransactionInput input) {
        input.clearValue();
    }

    public static void access$8300(
            Protos$TransactionInput input,
            Protos$ScriptWitness witness) {
        input.setWitness(witness);
    }

    public static void access$8400(
            Protos$TransactionInput input,
            Protos$ScriptWitness witness) {
        input.mergeWitness(witness);
    }

    public static void access$8500(
            Protos$TransactionInput input) {
        input.clearWitness();
    }

    private void clearScriptBytes() {
        this.bitField0_ &= -5;
        this.scriptBytes_ = getDefaultInstance().getScriptBytes();
    }

    private void clearSequence() {
        this.bitField0_ &= -9;
        this.sequence_ = 0;
    }

    private void clearTransactionOutPointHash() {
        this.bitField0_ &= -2;
        this.transactionOutPointHash_ = getDefaultInstance().getTransactionOutPointHash();
    }

    private void clearTransactionOutPointIndex() {
        this.bitField0_ &= -3;
        this.transactionOutPointIndex_ = 0;
    }

    private void clearValue() {
        this.bitField0_ &= -17;
        this.value_ = 0;
    }

    private void clearWitness() {
        this.witness_ = null;
        this.bitField0_ &= -33;
    }

    public static Protos$TransactionInput getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeWitness(Protos$ScriptWitness witness) {
        Objects.requireNonNull(witness);
        if (this.witness_ == null ||
                this.witness_ == Protos$ScriptWitness.getDefaultInstance()) {
            this.witness_ = witness;
        } else {
            this.witness_ =
                    Protos$ScriptWitness.newBuilder(
                            this.witness_).mergeFrom(witness).buildPartial();
        }
        this.bitField0_ |= 32;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(
            Protos$TransactionInput input) {
        return DEFAULT_INSTANCE.createBuilder(input);
    }

    public static Protos$TransactionInput parseDelimitedFrom(
            InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Protos$TransactionInput parseDelimitedFrom(
            InputStream inputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Protos$TransactionInput parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
    }

    public static Protos$TransactionInput parseFrom(
            ByteString byteString,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
    }

    public static Protos$TransactionInput parseFrom(
            CodedInputStream codedInputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
    }

    public static Protos$TransactionInput parseFrom(
            CodedInputStream codedInputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
    }

    public static Protos$TransactionInput parseFrom(
            InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static Protos$TransactionInput parseFrom(
            InputStream inputStream,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
    }

    public static Protos$TransactionInput parseFrom(
            ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static Protos$TransactionInput parseFrom(
            ByteBuffer byteBuffer,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
    }

    public static Protos$TransactionInput parseFrom(
            byte[] bytes) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
    }

    public static Protos$TransactionInput parseFrom(
            byte[] bytes,
            ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistryLite);
    }

    public static Parser<Protos$TransactionInput> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setScriptBytes(
            ByteString byteString) {
        Objects.requireNonNull(byteString);
        this.bitField0_ |= 4;
        this.scriptBytes_ = byteString;
    }

    private void setSequence(
            int value) {
        this.bitField0_ |= 8;
        this.sequence_ = value;
    }

    private void setTransactionOutPointHash(
            ByteString byteString) {
        Objects.requireNonNull(byteString);
        this.bitField0_ |= 1;
        this.transactionOutPointHash_ = byteString;
    }

    private void setTransactionOutPointIndex(
            int value) {
        this.bitField0_ |= 2;
        this.transactionOutPointIndex_ = value;
    }

    private void setValue(
            long value) {
        this.bitField0_ |= 16;
        this.value_ = value;
    }

    private void setWitness(
            Protos$ScriptWitness witness) {
        Objects.requireNonNull(witness);
        this.witness_ = witness;
        this.bitField0_ |= 32;
    }

    @Override
    public final Object dynamicMethod(
            MethodToInvoke methodToInvoke,
            Object arg0,
            Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Protos$TransactionInput();
            case NEW_BUILDER:
                return new Builder(null);
            case BUILD_MESSAGE_INFO:
                // Field layout descriptor consumed by the lite runtime.
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0006\0\u0001\u0001\u0006\u0006\0\0\u0003\u0001\u150a\0\u0002\u150b\u0001\u0003\u150a\u0002\u0004\u100b\u0003\u0005\u1002\u0004\u0006\u1009\u0005", new Object[]{"bitField0_", "transactionOutPointHash_", "transactionOutPointIndex_", "scriptBytes_", "sequence_", "value_", "witness_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Protos$TransactionInput> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$TransactionInput.class) {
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

    public int getSequence() {
        return this.sequence_;
    }

    public ByteString getTransactionOutPointHash() {
        return this.transactionOutPointHash_;
    }

    public int getTransactionOutPointIndex() {
        return this.transactionOutPointIndex_;
    }

    public long getValue() {
        return this.value_;
    }

    public Protos$ScriptWitness getWitness() {
        Protos$ScriptWitness witness = this.witness_;
        return witness == null ? Protos$ScriptWitness.getDefaultInstance() : witness;
    }

    public boolean hasScriptBytes() {
        return (this.bitField0_ & 4) != 0;
    }

    public boolean hasSequence() {
        return (this.bitField0_ & 8) != 0;
    }

    public boolean hasTransactionOutPointHash() {
        return (this.bitField0_ & 1) != 0;
    }

    public boolean hasTransactionOutPointIndex() {
        return (this.bitField0_ & 2) != 0;
    }

    public boolean hasValue() {
        return (this.bitField0_ & 16) != 0;
    }

    public boolean hasWitness() {
        return (this.bitField0_ & 32) != 0;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Protos$TransactionInput, Builder> implements TransactionInputOrBuilder {
        private Builder() {
            super(Protos$TransactionInput.DEFAULT_INSTANCE);
        }

        public Builder(
                BuilderAccess access) {
            this();
        }
    }
}
