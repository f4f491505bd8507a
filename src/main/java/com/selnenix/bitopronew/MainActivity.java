package com.selnenix.bitopronew;

import io.flutter.embedding.android.i_2;

/**
 * Target of the widget header and row clicks, opened with FLAG_ACTIVITY_SINGLE_TOP and extra keep
 * set to false.
 */
public final class MainActivity extends i_2 {}
