/*
 * Checks the reply format of the secure storage Pigeon channels by sending raw messages through
 * DartSide. A success comes back as a one-element list holding the result. A failure comes back as
 * a three-element list of error name, message and details, which wrapError also builds from a
 * FlutterError.
 */
package com.amazonaws.amplify.amplify_secure_storage.pigeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.DartSide;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmplifySecureStoragePigeonTest {
    /**
     * Prefix of every channel name; the method name is appended to it.
     */
    private static final String API = "dev.flutter.pigeon.amplify_secure_storage.AmplifySecureStoragePigeon.";

    @Test
    public void repliesAreWrappedAsResultOrError() {
        DartSide side = new DartSide();
        // Arrays.asList is used because List.of rejects null elements; write answers with a single
        // null result.
        assertEquals(Arrays.asList((Object) null), side.send(API + "write", List.of("token", "abc")));
        assertEquals(List.of("abc"), side.send(API + "read", List.of("token")));

        // An integer key where a string is read fails with ClassCastException, which comes back as
        // the error list instead of being thrown.
        List<?> error = (List<?>) side.send(API + "read", List.of(5));
        assertEquals("ClassCastException", error.get(0));
        assertTrue(((String) error.get(1)).startsWith("java.lang.ClassCastException"));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: java.lang.ClassCastException"));
    }

    @Test
    public void flutterErrorKeepsItsCodeMessageAndDetails() {
        Map<String, Object> details = Map.of("key", "token");
        assertEquals(Arrays.asList("not-found", "No such key", details),
                AmplifySecureStoragePigeonKt.wrapError(new FlutterError("not-found", "No such key", details)));
        // A null message and null details stay null in the list.
        assertEquals(Arrays.asList("not-found", null, null),
                AmplifySecureStoragePigeonKt.wrapError(new FlutterError("not-found", null, null)));
    }
}
