/*
 * Builds a detail header with a back action, a help button explaining the version numbering, and a
 * refresh button.
 */
package com.torvivo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.UpdatesDetailItem(
    onBack: () -> Unit,
    refresh: MutableIntState,
    loading: MutableState<Boolean>,
) {
    DetailHeader("版本与更新记录", onBack) {
        HelpButton(
            "版本编号",
            "版本号依次为主版本、功能版本、修复版本。当前 1.0.0；后续修复继续递进为 1.0.1、1.0.2。构建号每次发布递增，旧更新记录持续保留。",
        )
        // Each tap raises the shared refresh counter by one, and the button is disabled while
        // loading is true, so no extra taps land mid-load.
        IconButton(
            onClick = { refresh.intValue += 1 },
            enabled = !loading.value,
        ) {
            RefreshIcon()
        }
    }
}
