/* A plain stand-in for the AI provider: daily and weekly reviews, suggestions, settings and the motivation line, made from the user's synced records, on the server replacement (see Server.kt). */
package com.torvivo.server

class Insights(private val server: TorvivoServer)
