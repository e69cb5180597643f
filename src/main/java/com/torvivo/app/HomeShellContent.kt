/*
 * Composes the padded, keyboard-aware home content area and shows exactly one screen, chosen from
 * state the caller owns. Every navigation change goes back through the callbacks, so the parent
 * updates that state. Sync retries and snackbar messages run in the passed scope.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// 首页内容区的当前页面路由。
///
/// 底部 Tab 切换根页面；快捷查看、专注和习惯分析优先于 Tab 页显示。
@Composable
fun HomeShellContent(
    padding: PaddingValues,
    store: AppStore,
    shortcutPage: String?,
    onShortcutPageChange: (String?) -> Unit,
    habitReview: String?,
    onHabitReviewChange: (String?) -> Unit,
    onEditingIdChange: (String?) -> Unit,
    onEditorChange: (Boolean) -> Unit,
    onRewardsChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    onTabChange: (Int) -> Unit,
    currentTab: Int,
    tabVisit: Int,
    today: LocalDate,
    syncError: String?,
    onSyncErrorChange: (String?) -> Unit,
    snackbar: SnackbarHostState,
) = Box(
    modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .imePadding(),
    contentAlignment = Alignment.TopStart,
) {
    // Branch order sets the priority. With shortcutPage "timer" and habitReview set, the timer
    // still shows. Any other shortcutPage string is treated like null.
    when {
        // Closing a shortcut resets it to null, so the next matching branch below is shown.
        shortcutPage == "quick" -> QuickCheckinScreen(store) { onShortcutPageChange(null) }
        shortcutPage == "timer" -> FocusTimerScreen(store) { onShortcutPageChange(null) }
        habitReview != null -> InsightScreen(store, onBack = { onHabitReviewChange(null) }, habitId = habitReview)
        // 以 tab 和 tabVisit 为键重建根页面
        else -> key(currentTab, tabVisit) {
            // Any index other than 0 to 3, negatives included, falls to the profile screen.
            when (currentTab) {
                // The editing id is set before the editor opens. A null habit sets the id to null.
                // A retry stores the result of syncTodayProgress as the new sync error, so a null
                // result clears it.
                0 -> TodayScreen(
                    store = store,
                    today = today,
                    onOpenHabit = { habit -> onEditingIdChange(habit?.id); onEditorChange(true) },
                    onOpenRewards = { onRewardsChange(true) },
                    syncError = syncError,
                    onRetrySync = { scope.launch { onSyncErrorChange(store.syncTodayProgress()) } },
                )
                // showSnackbar suspends, so it has to be launched in the scope.
                1 -> InspirationScreen(store, today) { message -> scope.launch { snackbar.showSnackbar(message) } }
                2 -> TeamScreen(store)
                3 -> ReviewScreen(store, today)
                else -> ProfileScreen(
                    store = store,
                    onJoinTeam = { onTabChange(2) },
                    onOpenHabit = { habit -> onEditingIdChange(habit?.id); onEditorChange(true) },
                    onOpenRewards = { onRewardsChange(true) },
                    onReviewHabit = { onTabChange(3) },
                )
            }
        }
    }
}
