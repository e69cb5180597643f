package com.torvivo.app

/** The insight settings as the server reports them (parseAiSettings). */
data class AiSettings(
    val enabled: Boolean = false,
    val timezone: String = "Asia/Shanghai",
    val homeHiddenDate: String = "",
    val providerAvailable: Boolean = false,
    val serverDate: String = "",
    val mutedCount: Int = 0
)
