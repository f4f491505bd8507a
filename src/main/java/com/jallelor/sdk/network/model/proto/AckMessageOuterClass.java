/*
 * An immutable ack message made of a sequence number and a protobuf Value payload, created only
 * through its builder.
 */
package com.jallelor.sdk.network.model.proto;

import com.google.protobuf.Value;

/** The ack message of the streaming protocol: {@code AckMessage { int32 sequence = 1; google.protobuf.Value content = 2; }}. */
public final class AckMessageOuterClass {
    private AckMessageOuterClass() {
    }

    public static final class AckMessage {
        private final int sequence;
        private final Value content;

        /**
         * The fields are copied at build time, so later changes to the builder do not affect
         * messages already built.
         */
        private AckMessage(Builder builder) {
            this.sequence = builder.sequence;
            this.content = builder.content;
        }

        public int getSequence() {
            return sequence;
        }

        public Value getContent() {
            return content;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * The sequence is 0 when it is never set.
             */
            private int sequence;
            /**
             * The content starts as Value's default instance rather than null, so getContent
             * returns null only after an explicit setContent(null).
             */
            private Value content = Value.getDefaultInstance();

            public Builder setSequence(int sequence) {
                this.sequence = sequence;
                return this;
            }

            public Builder setContent(Value content) {
                this.content = content;
                return this;
            }

            /**
             * Each call creates a new message, so one builder can produce several.
             */
            public AckMessage build() {
                return new AckMessage(this);
            }
        }
    }
}
