package com.torvivo.app

/** A failed request; the message is the server's own text and is shown to the user as it is. */
class ApiException(message: String, val status: Int = 0) : Exception(message)
