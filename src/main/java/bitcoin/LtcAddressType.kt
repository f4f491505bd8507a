/*
 * Gives the script package's address type the name LtcAddressType here.
 */
package bitcoin

typealias LtcAddressType = app.script.AddressType
