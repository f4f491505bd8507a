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

public final class Protos$ExchangeRate extends GeneratedMessageLite<Protos$ExchangeRate, Protos$ExchangeRate.ExchangeRateBuilder>
        implements MessageLiteOrBuilder {
    public static final int COIN_VALUE_FIELD_NUMBER = 1;
    public static final int FIAT_CURRENCY_CODE_FIELD_NUMBER = 3;
    public static final int FIAT_VALUE_FIELD_NUMBER = 2;
    private static final Protos$ExchangeRate DEFAULT_INSTANCE;
    private static volatile Parser<Protos$ExchangeRate> PARSER = null;
    private int bitField0_;
    private long coinValue_;
    private String fiatCurrencyCode_ = "";
    private long fiatValue_;
    private byte memoizedIsInitialized = 2;

    private Protos$ExchangeRate() {
    }

    public static ExchangeRateBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static ExchangeRateBuilder newBuilder(Protos$ExchangeRate prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Protos$ExchangeRate parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$ExchangeRate parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$ExchangeRate parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$ExchangeRate parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$ExchangeRate parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$ExchangeRate parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$ExchangeRate parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Protos$ExchangeRate parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Protos$ExchangeRate parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$ExchangeRate parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Protos$ExchangeRate parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Protos$ExchangeRate parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    static {
        Protos$ExchangeRate defaultInstance = new Protos$ExchangeRate();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(Protos$ExchangeRate.class, defaultInstance);
    }

    public static Protos$ExchangeRate getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static public Parser<Protos$ExchangeRate> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public boolean hasCoinValue() {
        return (this.bitField0_ & 1) != 0;
    }

    public long getCoinValue() {
        return this.coinValue_;
    }

    private void setCoinValue(long value) {
        this.bitField0_ |= 1;
        this.coinValue_ = value;
    }

    private void clearCoinValue() {
        this.bitField0_ &= -2;
        this.coinValue_ = 0;
    }

    public boolean hasFiatValue() {
        return (this.bitField0_ & 2) != 0;
    }

    public long getFiatValue() {
        return this.fiatValue_;
    }

    private void setFiatValue(long value) {
        this.bitField0_ |= 2;
        this.fiatValue_ = value;
    }

    private void clearFiatValue() {
        this.bitField0_ &= -3;
        this.fiatValue_ = 0;
    }

    public boolean hasFiatCurrencyCode() {
        return (this.bitField0_ & 4) != 0;
    }

    public String getFiatCurrencyCode() {
        return this.fiatCurrencyCode_;
    }

    public ByteString getFiatCurrencyCodeBytes() {
        return ByteString.copyFromUtf8(this.fiatCurrencyCode_);
    }

    private void setFiatCurrencyCode(String value) {
        value.getClass();
        this.bitField0_ |= 4;
        this.fiatCurrencyCode_ = value;
    }

    private void clearFiatCurrencyCode() {
        this.bitField0_ &= -5;
        this.fiatCurrencyCode_ = getDefaultInstance().getFiatCurrencyCode();
    }

    private void setFiatCurrencyCodeBytes(ByteString value) {
        this.fiatCurrencyCode_ = value.toStringUtf8();
        this.bitField0_ |= 4;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Protos$ExchangeRate();
            case NEW_BUILDER:
                return new ExchangeRateBuilder();
            case BUILD_MESSAGE_INFO:
                // Encoded field layout consumed by the protobuf lite runtime
                Object[] objects = new Object[]{"bitField0_", "coinValue_", "fiatValue_", "fiatCurrencyCode_"};
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0003\0\u0001\u0001\u0003\u0003\0\0\u0003\u0001\u1502\0\u0002\u1502\u0001\u0003\u1508\u0002", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Protos$ExchangeRate> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$ExchangeRate.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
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

    public static final class ExchangeRateBuilder extends GeneratedMessageLite.Builder<Protos$ExchangeRate, ExchangeRateBuilder> implements MessageLiteOrBuilder {
        private ExchangeRateBuilder() {
            super(Protos$ExchangeRate.DEFAULT_INSTANCE);
        }
    }
}
