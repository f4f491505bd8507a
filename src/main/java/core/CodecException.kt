package core

class CodecException(message: String) : IllegalArgumentException(message)
