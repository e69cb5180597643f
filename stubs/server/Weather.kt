/* A plain stand-in for the weather provider, on the server replacement (see Server.kt). */
package com.torvivo.server

class Weather(private val server: TorvivoServer)
