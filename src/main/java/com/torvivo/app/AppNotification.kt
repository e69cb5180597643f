package com.torvivo.app

/**
 * App通知。
 *
 * 字段说明：
 * - id: 通知ID
 *
 * - text: 通知内容
 *
 * - createdAt: 创建時間
 *
 * - read: 是否已读
 *
 * - teamId: 所属小队ID
 *
 * - type: 通知类型
 *
 * 通知类型说明：
 * - reminder: 普通提醒
 * - goal_completed: 小队目标完成
 */
data class AppNotification(
    val id: String,
    val text: String,
    val createdAt: String,
    val read: Boolean,
    val teamId: String = "",
    val type: String = "reminder",
    val goalId: String = ""
) {

    /*
    通知标题
    */
    val title: String
        get() = if (type == "goal_completed") "小队目标完成" else "小队提醒"

    /*
    通知内容
    */
    val body: String
        get() = text
}
