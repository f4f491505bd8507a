/*
 * Single-method handler that takes a Uri and returns a boolean result.
 */
package ixrerex.core;

import android.net.Uri;

public interface UriConsumer {
    boolean consume(Uri uri);
}
