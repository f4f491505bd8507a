// Stand-in for amplify_secure_storage's generated pigeon host API: one BasicMessageChannel per method,
// "dev.flutter.pigeon.amplify_secure_storage.AmplifySecureStoragePigeon.<method>", taking the argument
// list and answering with the app's wrapResult/wrapError envelopes.
package com.amazonaws.amplify.amplify_secure_storage.pigeons;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.List;

public interface AmplifySecureStoragePigeon {
    String read(String key);

    void write(String key, String value);

    /**
     * A null api still registers handlers, each answering with an error envelope, whereas the
     * generated code clears the handlers for null.
     */
    static void setUp(BinaryMessenger messenger, AmplifySecureStoragePigeon api) {
        handle(messenger, "read", args -> api.read((String) args.get(0)));
        handle(messenger, "write", args -> {
            api.write((String) args.get(0), (String) args.get(1));
            return null;
        });
    }

    private static void handle(BinaryMessenger messenger, String method, Call call) {
        new BasicMessageChannel<Object>(messenger,
                "dev.flutter.pigeon.amplify_secure_storage.AmplifySecureStoragePigeon." + method,
                StandardMessageCodec.INSTANCE).setMessageHandler((message, reply) -> {
                    List<Object> wrapped;
                    try {
                        wrapped = AmplifySecureStoragePigeonKt.wrapResult(call.run((List<?>) message));
                    } catch (Throwable exception) {
                        wrapped = AmplifySecureStoragePigeonKt.wrapError(exception);
                    }
                    reply.reply(wrapped);
                });
    }

    interface Call {
        Object run(List<?> args);
    }
}
