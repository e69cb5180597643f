/* Teams, members, team goals and notifications, on the server replacement (see Server.kt). */
package com.torvivo.server

class Teams(private val server: TorvivoServer)
