/*
 * Pairs a MAC with the data bytes returned alongside it.
 */
package app.apdu

class CommandResult {
    var mac: ByteArray = ByteArray(0)
    var data: ByteArray = ByteArray(0)
}
