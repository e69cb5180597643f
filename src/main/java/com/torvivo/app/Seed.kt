package com.torvivo.app

/** 一个习惯模板。 */
data class Seed(
    val title: String,
    val story: String,
    val category: String,
    val minutes: Int,
    val icon: String,
    val target: Int = 1,
    val unit: String = "次",
    val period: String = "anytime",
    val cycle: String = "daily"
)
