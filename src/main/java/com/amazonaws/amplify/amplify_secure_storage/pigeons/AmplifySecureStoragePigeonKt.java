/*
 * Packs pigeon outcomes into lists: a result becomes a one-element list, and an error becomes
 * three entries of code, message and details. A FlutterError supplies its own fields; for other
 * throwables they are built from the class name, text, cause and stack trace.
 */
package com.amazonaws.amplify.amplify_secure_storage.pigeons;

import android.util.Log;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Utility functions to pass through errors from pigeons
 */
public final class AmplifySecureStoragePigeonKt {
  static final List<Object> wrapError(Throwable exception) {
    if (exception instanceof FlutterError) {
      return CollectionsKt.listOf(((FlutterError) exception).getCode(), exception.getMessage(), ((FlutterError) exception).getDetails());
    } else {
      return CollectionsKt.listOf(exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
  }

  static final List<Object> wrapResult(Object result) {
    return CollectionsKt.listOf(result);
  }
}
