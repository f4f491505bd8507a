package app.regex

import java.nio.charset.Charset

object TextCharsets {
    val charset: Charset = Charsets.UTF_8
}
