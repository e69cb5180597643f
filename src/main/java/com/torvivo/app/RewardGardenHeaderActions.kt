/*
 * Fills a header's action slot with a help button about rewards and effort points, then a close
 * icon.
 */
package com.torvivo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RewardGardenHeaderActions(onDismiss: () -> Unit) {
    HelpButton("奖励与努力值", "奖励名称、价格和内容都可以新增、编辑或移除。兑换会扣除努力值，兑换记录保留。撤销打卡或删除当天目标会收回对应努力值，余额可能暂时为负，之后获得的努力值会补上。奖励内容由自己兑现。")
    // The close icon only invokes onDismiss, so the caller decides what closing means.
    IconButton(onDismiss) { Icon(Icons.Outlined.Close, "关闭") }
}
