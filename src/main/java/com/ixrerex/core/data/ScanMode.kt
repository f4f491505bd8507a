package com.ixrerex.core.data

/** How a scan part extracts its data. */
enum class ScanMode { MANUAL, WEB, NFC, DOCFINDER, BARCODE, FACE }
