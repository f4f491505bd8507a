package app.regex

object TextUtils2 {
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
}
