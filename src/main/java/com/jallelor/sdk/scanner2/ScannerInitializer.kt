package com.jallelor.sdk.scanner2

/** Made when a use case is built; it holds nothing yet. */
internal class ScannerInitializer
