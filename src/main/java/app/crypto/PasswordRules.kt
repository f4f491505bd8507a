package app.crypto

object PasswordRules {
    /** A PIN needs at least one letter and one digit. */
    fun isValid(pin: String): Boolean = pin.any { it.isLetter() } && pin.any { it.isDigit() }
}
