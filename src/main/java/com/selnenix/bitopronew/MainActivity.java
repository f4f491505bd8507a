/*
 * Flutter host activity that widget header and row taps open.
 */
package com.selnenix.bitopronew;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {}
