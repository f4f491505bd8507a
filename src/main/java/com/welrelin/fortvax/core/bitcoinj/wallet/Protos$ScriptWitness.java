package com.welrelin.fortvax.core.bitcoinj.wallet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.util.List;

/** The witness of a transaction input: {@code repeated bytes data = 1}. */
public final class Protos$ScriptWitness extends GeneratedMessageLite<Protos$ScriptWitness, Protos$ScriptWitness.Builder> implements MessageLiteOrBuilder {
    private static final Protos$ScriptWitness DEFAULT_INSTANCE;
    public static final int DATA_FIELD_NUMBER = 1;
    private static volatile Parser<Protos$ScriptWitness> PARSER = null;
    private Internal.ProtobufList<ByteString> data_ = GeneratedMessageLite.emptyProtobufList();

    static {
        Protos$ScriptWitness defaultInstance = new Protos$ScriptWitness();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(Protos$ScriptWitness.class, defaultInstance);
    }

    private Protos$ScriptWitness() {
    }

    public static Protos$ScriptWitness getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder(Protos$ScriptWitness witness) {
        return DEFAULT_INSTANCE.createBuilder(witness);
    }

    public List<ByteString> getDataList() {
        return this.data_;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new Protos$ScriptWitness();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\0\0\u0001\u0001\u0001\0\u0001\0\u0001\u001c", new Object[]{"data_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<Protos$ScriptWitness> parser = PARSER;
                if (parser == null) {
                    synchronized (Protos$ScriptWitness.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends GeneratedMessageLite.Builder<Protos$ScriptWitness, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(Protos$ScriptWitness.DEFAULT_INSTANCE);
        }
    }
}
