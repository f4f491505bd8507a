/*
 * Serializable bundle of ID number, birth and expiry dates, country code and image flag.
 */
package ixrerex.nfc

import java.io.Serializable
import java.util.Date

class MrzKey(
    val idNumber: String,
    val dateOfBirth: Date,
    val dateOfExpiry: Date,
    val countryIso3: String,
    val downloadImage: Boolean
) : Serializable
