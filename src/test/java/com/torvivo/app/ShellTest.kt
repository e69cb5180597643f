package com.torvivo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as it starts: MainActivity, its tabs, and the pages that shortcuts ask for. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty rule launches no activity of its own; it finds the content that the activity built
     * by Robolectric sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun freshStore() {
        // The process-wide store outlives a test; each test starts from a new install.
        PlatformStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The habit 喝水 (target 2) is the row that the tests later look for on the today screen.
        PlatformStore.get(context).apply { reduceMotion = true; saveHabit(Habit(title = "喝水", target = 2)) }
    }

    private fun page(name: String?) = Intent(context, MainActivity::class.java).apply {
        if (name != null) setAction(Intent.ACTION_VIEW).setData(Uri.parse("torvivo://shortcut/$name"))
    }

    /**
     * Counts the matching nodes, giving 0 when there are none, whereas onNodeWithText fails on
     * none or on several.
     */
    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun todayShowsTheHabitsAndEachTabOpensItsScreen() {
        Robolectric.buildActivity(MainActivity::class.java, page(null)).setup()
        rule.onNodeWithText("喝水").assertExists()
        for ((tab, screen) in listOf("种子架" to "挑一颗合适的种子，种成自己的小目标。", "小队" to "和伙伴互相看见，一起慢慢前进",
            "回顾" to "那些小小坚持，都在悄悄生长", "我的" to "努力值 0")) {
            // The first node with the tab label is clicked, so other nodes with the same text do
            // not fail the lookup.
            rule.onAllNodesWithText(tab)[0].performClick()
            // Passes once the screen's line shows exactly once; it fails after 5 seconds.
            rule.waitUntil(5_000) { rows(screen) == 1 }
        }
        rule.onAllNodesWithText("今天")[0].performClick()
        rule.waitUntil(5_000) { rows("喝水") == 1 }
    }

    /**
     * The same shortcut sent again to the running activity reopens its page. After recreation,
     * none of the pages comes back.
     */
    @Test fun eachShortcutOpensItsPageAgainButNotAfterRecreation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, page("quick")).setup()
        rule.waitUntil(5_000) { rows("快速打卡") == 1 }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil(5_000) { rows("快速打卡") == 0 }
        // newIntent delivers the intent to the live activity through onNewIntent, without
        // restarting it.
        activity.newIntent(page("quick"))
        rule.waitUntil(5_000) { rows("快速打卡") == 1 }
        rule.onNodeWithContentDescription("返回").performClick()
        activity.newIntent(page("timer"))
        rule.waitUntil(5_000) { rows("专注计时") == 1 }
        rule.onNodeWithContentDescription("返回").performClick()
        activity.newIntent(page("add"))
        rule.waitUntil(5_000) { rows("种下一个小目标") == 1 }
        // The today shortcut closes the add page and leaves the one habit row in view.
        activity.newIntent(page("today"))
        rule.waitUntil(5_000) { rows("种下一个小目标") == 0 }
        assertEquals(1, rows("喝水"))
        // Recreating the activity must not open the quick or timer page again.
        activity.recreate()
        rule.waitForIdle()
        assertEquals(0, rows("快速打卡"))
        assertEquals(0, rows("专注计时"))
    }
}
