package com.torvivo.app

import java.util.UUID

/** 一项可兑换的奖励，cost 为兑换所需花费。 */
data class Reward(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val cost: Int = 50,
    val description: String = "",
    val icon: String = "gift"
)
