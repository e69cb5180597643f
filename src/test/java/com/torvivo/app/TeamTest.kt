/*
 * Robolectric Compose tests of the team tab against an in-process TorvivoServer. Each user is an
 * AppStore, made after clearing two preference files and signed in to that server. show picks
 * which store is composed, and whether it is the team screen alone or the whole app, by changing
 * state that a key around the content reads; setContent runs only on the first call. Tests drive
 * the UI by clicks and typed text, and check the server's maps and the stores' refreshed lists
 * directly.
 */
package com.torvivo.app

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The whole tab in view, so the lazy list holds every card (typing in a dialog never settles on it).
private const val TALL = "w400dp-h3000dp"

/** The team tab with two or three users on the server replacement, each on their own device. */
@RunWith(RobolectricTestRunner::class)
class TeamTest {
    /**
     * The opt-in is required by the createComposeRule overload that takes a coroutine context for
     * effects.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance starts its own server when it is built; stop() shuts it down after the
     * test.
     */
    private val server = TorvivoServer().start()
    /**
     * Devices are built in order. Each call clears the preference files and signs a new account in
     * to the same server.
     */
    private val mei = device("mei")
    private val lin = device("lin")
    /**
     * These three values are Compose state, so changing them in show recomposes the content that
     * setContent set once.
     */
    private var shown by mutableStateOf(mei)
    private var inApp by mutableStateOf(false)
    /**
     * visit changes on every show, so reopening the same store still gives a new key and a fresh
     * screen.
     */
    private var visit by mutableIntStateOf(0)
    /**
     * One controller serves both the composition local and the overlay, so a celebration set off
     * in the screen is drawn by the overlay.
     */
    private val celebration = CelebrationController()

    @After fun stop() = server.stop()

    /** A new install with a new account signed in. */
    private fun device(user: String) = run {
        // commit writes synchronously, so the AppStore built next starts from empty files.
        listOf("torvivo_store", "torvivo_private_v1").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        AppStore(context).apply {
            updateServerUrl(server.url)
            // A successful sign-in must return null.
            assertNull(runBlocking { signIn(user, "secret1", true) })
        }
    }

    /** Opens the team tab on this user's device (again), or the whole app. */
    private fun show(store: AppStore, app: Boolean = false) {
        shown = store
        inApp = app
        visit++
        if (visit == 1) rule.setContent {
            key(shown, visit) {
                if (inApp) TorvivoApp(shown, null, 0) {}
                else CompositionLocalProvider(LocalCelebration provides celebration) {
                    TeamScreen(shown)
                    CelebrationOverlay(celebration, reduceMotion = true)
                }
            }
        }
    }

    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rows(text) > 0 }
    private fun click(text: String, index: Int = 0) {
        // Waits until more than index matches exist, then clicks the one at index. For example,
        // click("请离小队", 1) presses the second such button.
        rule.waitUntil(10_000) { rows(text) > index }
        rule.onAllNodesWithText(text)[index].performClick()
    }
    /**
     * The field is found by its label text, and its whole content is replaced.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Sets up the team through the store calls rather than the UI: mei creates it, lin joins by
     * its code. The team is returned as mei's store holds it.
     */
    private fun meiTeam(): Team {
        runBlocking { mei.createTeam("晨跑团", "每天跑一点", "") }
        runBlocking { lin.joinTeam(mei.teams.single().code) }
        return mei.teams.single()
    }

    @Test fun aTeamIsCreatedEditedAndJoinedByItsCode() {
        show(mei)
        click("创建小队")
        type("小队名称", "晨跑团")
        type("小队介绍", "每天跑一点")
        click("保存")
        waitFor("编辑小队")
        click("编辑小队")
        type("小队名称", "晨跑小队")
        click("保存")
        waitFor("小队信息已保存")
        assertEquals(1, rows("晨跑小队"))

        show(lin)
        // A code that no team has must give the not-found message and join nothing.
        type("小队码", "WRONG1")
        click("加入小队")
        waitFor("没有找到这个小队码，请核对后再试")
        type("小队码", mei.teams.single().code)
        click("加入小队")
        waitFor("已加入「晨跑小队」")
        // Members are listed in joining order, captain first.
        assertEquals(listOf("mei", "lin"), lin.teams.single().members.map { it.nickname })
    }

    @Config(qualifiers = TALL)
    @Test fun membersSeeTodaysProgressAndARemindedMemberFindsItInTheInbox() {
        meiTeam()
        lin.saveHabit(Habit(title = "喝水", target = 2, unit = "杯"))
        lin.reduceMotion = true
        show(lin, app = true)
        click("+1")
        // Waits until the app's +1 reaches the server, as current 1 in the first task of lin's
        // progress record.
        rule.waitUntil(10_000) { server.progress[lin.onlineUserId]?.getJSONArray("tasks")?.getJSONObject(0)?.getInt("current") == 1 }
        show(mei)
        click("成员")
        waitFor("今天 完成 0/1")
        // The row reads title, then current/target, then unit.
        assertEquals(1, rows("喝水 1/2 杯"))
        click("轻轻提醒一下")
        waitFor("今天已提醒")
        click("去花园串门")
        waitFor("lin的花园")

        // the reminded member: an unread badge, the notice, marked read
        runBlocking { lin.refreshNotifications() }
        show(lin)
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithContentDescription("消息").performClick()
        waitFor("mei 在「晨跑团」轻轻提醒你：今天也一起加油呀")
        click("标为已读")
        rule.waitUntil(10_000) { rows("标为已读") == 0 }
        // After marking the notice read, no node shows 1, so the badge is gone.
        assertEquals(0, rows("1"))
        assertTrue(runBlocking { lin.refreshNotifications(); lin.notifications.single().read })

        // progress is shown only for accounts that share it
        server.accounts.getValue(lin.onlineUserId!!).shareProgress = false
        show(mei)
        click("成员")
        rule.waitUntil(10_000) { rows("没有公开今天的进度") == 2 }
    }

    @Config(qualifiers = TALL)
    @Test fun goalsAreProposedReviewedCompletedByEveryoneAndArchived() {
        val team = meiTeam()
        show(mei)
        click("新的小队目标")
        type("目标名称", "一起早睡")
        click("保存目标")
        waitFor("目标已创建")

        show(lin)
        click("提议一个目标")
        type("目标名称", "读十页书")
        click("发送提议")
        waitFor("提议已发送，等队长审核")
        // lin is not the captain, so this goal, made through the store, becomes a second proposal,
        // which mei then sees as 审核 2.
        runBlocking { lin.createTeamGoal(team.id, "少刷手机", "", 1, "次", "", "spark", 0, "anytime", "daily", (1..7).toSet(), "", "", 0, 10, 0, "", false) }
        click("记一次")
        // lin's own target of 1 is met; 1 of the 2 members has completed it.
        waitFor("我的进度 1/1 · 1/2 位伙伴已完成")

        show(mei)
        click("审核 2")
        click("通过")
        waitFor("提议已通过，大家可以一起打卡了")
        click("婉拒")
        waitFor("已婉拒这个提议")
        // The statuses follow list order: mei's goal, the approved proposal, then the declined
        // one.
        assertEquals(listOf("active", "active", "rejected"), mei.teams.single().goals.map { it.status })
        click("目标")
        click("记一次")
        waitFor("我的进度 1/1 · 2/2 位伙伴已完成")
        // Once both members complete the goal, the completion line shows and each member gets
        // exactly one goal_completed notification.
        waitFor("小队又前进了一步")
        listOf(mei, lin).forEach { store ->
            runBlocking { store.refreshNotifications() }
            assertEquals(listOf("goal_completed"), store.notifications.map { it.type })
        }

        click("归档")
        click("确定")
        waitFor("目标已归档")
        // Only 读十页书 stays active, so the first archive button archived 一起早睡.
        assertEquals(listOf("读十页书"), mei.teams.single().goals.filter { it.status == "active" }.map { it.title })
    }

    @Config(qualifiers = TALL)
    @Test fun theCaptainRemovesAMemberHandsOnTheTeamAndOnlyThenLeaves() {
        // qiao is built before the team exists and joins third, after lin.
        val qiao = device("qiao")
        val team = meiTeam()
        runBlocking { qiao.joinTeam(team.code) }
        show(mei)
        click("成员")
        // The second removal button is qiao's, as the remaining members mei and lin show.
        click("请离小队", 1)
        click("确定")
        waitFor("这位伙伴已离开小队")
        assertEquals(listOf("mei", "lin"), mei.teams.single().members.map { it.nickname })

        // As captain, mei is first told to hand the captaincy on, and confirming then gives the
        // refusal.
        click("离开小队")
        waitFor("你需要先在成员页移交队长，再离开小队。")
        click("确定")
        waitFor("队长需要先移交队长，再离开小队")

        show(mei)
        click("成员")
        click("移交队长")
        click("确定")
        waitFor("队长已移交")
        // After the handover, the server refuses mei's kick with the captain-only message, which
        // runCatching captures.
        assertEquals("只有队长可以这样做", runCatching { runBlocking { mei.kickTeamMember(team.id, lin.onlineUserId!!) } }.exceptionOrNull()?.message)
        click("离开小队")
        waitFor("以后仍可以通过小队码回来。")
        click("确定")
        waitFor("已离开小队")
        assertTrue(mei.teams.isEmpty())
        runBlocking { lin.refreshTeams() }
        // lin, refreshed, is now the owner and the only member left.
        assertEquals(lin.onlineUserId, lin.teams.single().ownerId)
        assertEquals(listOf("lin"), lin.teams.single().members.map { it.nickname })
    }
}
