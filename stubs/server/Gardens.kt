/* Gardens: the plants of each user's synced records, their care and the visit bonus, on the server replacement (see Server.kt). */
package com.torvivo.server

class Gardens(private val server: TorvivoServer)
