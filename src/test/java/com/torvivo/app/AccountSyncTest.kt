/*
 * Exercises sign-in, cloud sync with conflicts, journal and image upload, and the update page
 * against an in-process TorvivoServer. Each test instance starts its own server with a fixed
 * version record and stops it afterwards. The device helper imitates a fresh install: it wipes
 * both preference files, points a new AppStore at the server and signs in. Later stores in one
 * test therefore start from no saved data, while the earlier store objects keep running. Screens
 * are driven through the compose rule, and stores are called directly with runBlocking.
 */
package com.torvivo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, cloud sync, journal upload, images and the update page against the server replacement. */
@RunWith(RobolectricTestRunner::class)
// Each page whole in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class AccountSyncTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This version record is what theUpdatePageShowsTheServersVersionAndChangelog expects to see:
     * version name 1.1.0 and one changelog line.
     */
    private val server = TorvivoServer(version = JSONObject().put("versionCode", 2).put("versionName", "1.1.0").put("minSupportedCode", 1)
        .put("changelog", JSONArray().put(JSONObject().put("version", "1.1.0").put("date", "2026-12-01").put("changes", JSONArray().put("花园里多了一张长椅"))))).start()

    @After fun stop() = server.stop()

    /** A new install: no app data, signed in as the given user. */
    private fun device(user: String = "mei", register: Boolean = false) = run {
        // commit() writes synchronously, so the AppStore built next finds both files empty.
        listOf("torvivo_store", "torvivo_private_v1").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        AppStore(context).apply {
            updateServerUrl(server.url)
            // The tests treat a null result as success. With register set, the account is created
            // rather than just signed in.
            assertNull(runBlocking { signIn(user, "secret1", register) })
        }
    }

    /**
     * Counts matching nodes and returns 0 when none exist, so it can be polled in waitUntil
     * without failing.
     */
    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun registerSignOutAndSignInAgainThroughTheLoginPage() {
        val store = AppStore(context)
        var done = 0
        rule.setContent { AuthScreen(store) { done++ } }
        rule.onNodeWithText("服务器地址").performTextReplacement(server.url)
        rule.onNodeWithText("用户名").performTextReplacement("mei")
        rule.onNodeWithText("密码").performTextReplacement("secret1")
        rule.onNodeWithText("注册新账号").performClick()
        rule.waitUntil(10_000) { done == 1 }
        assertEquals("mei", store.currentUser?.username)
        val saved = context.getSharedPreferences("torvivo_private_v1", Context.MODE_PRIVATE)
        // The "session" entry holds an id, and the session JSON itself is stored under "online_"
        // followed by that id.
        val session = JSONObject(saved.getString("online_${saved.getString("session", null)}", null)!!)
        assertEquals(server.url, session.getString("serverUrl")); assertEquals(store.onlineUserId, session.getString("id"))
        assertEquals(server.url, saved.getString("server_url", null))

        store.signOut()
        // Signing out clears the session entry. The address and user name fields keep what was
        // typed, so only the password is replaced below.
        assertNull(store.currentUser); assertNull(saved.getString("session", null))
        rule.onNodeWithText("密码").performTextReplacement("wrong-one")
        rule.onNodeWithText("登录").performClick()
        rule.waitUntil(10_000) { rows("用户名或密码不正确") == 1 }
        rule.onNodeWithText("注册新账号").performClick()
        // Registering an existing name is refused with its own message, separate from the
        // wrong-password one.
        rule.waitUntil(10_000) { rows("这个用户名已经有人用了") == 1 }
        rule.onNodeWithText("密码").performTextReplacement("secret1")
        rule.onNodeWithText("登录").performClick()
        // The second callback shows that signing in with the right password succeeds after the
        // failures.
        rule.waitUntil(10_000) { done == 2 }
        assertNotNull(store.onlineUserId)
    }

    @Test fun recordsComeBackOnAFreshInstallAndConflictsLetEitherSideWin() {
        val first = device(register = true)
        val habit = Habit(title = "喝水", target = 5)
        first.saveHabit(habit)
        first.incrementHabit(habit.id, 1)
        // A null result means the upload succeeded, so the next fresh install can pull this habit.
        assertNull(runBlocking { first.syncCloud() })

        val second = device()
        assertEquals(listOf("喝水"), second.habits.map { it.title })
        // The fresh install got both the habit and its single check-in from the cloud.
        assertEquals(1, second.progressCount(habit.id))
        // The second device moves the cloud to 3 while the first still holds 1 locally, setting up
        // changes on both sides.
        second.incrementHabit(habit.id, 2)
        assertNull(runBlocking { second.syncCloud() })

        // both sides changed: the first keeps its own records and uploads them
        first.incrementHabit(habit.id, 1)
        // The call yields a Result, and its true value means a conflict was found; the first
        // device now holds 2 against the cloud's 3.
        assertTrue(runBlocking { first.checkCloudConflict(true) }.getOrThrow())
        assertTrue(first.syncConflict)
        // The snapshot requested here carries the cloud's count, 3. Only one day has counts, hence
        // keys.single().
        assertEquals(3, first.conflictSnapshot(true)!!.getJSONObject("dailyCounts").getJSONObject(first.dailyCounts.keys.single()).getInt(habit.id))
        // a backup of both sides, written to the file that the picker returns
        val picked = Uri.parse("content://documents/backup.json")
        val written = ByteArrayOutputStream().also { shadowOf(context.contentResolver).registerOutputStream(picked, it) }
        rule.setContent { SyncScreen(first) {} }
        rule.onNodeWithText("导出双方备份").performClick()
        shadowOf(rule.activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        rule.waitUntil(10_000) { rows("备份已导出") == 1 }
        val backup = JSONObject(written.toString())
        // The exported file holds both sides: local 2 and cloud 3.
        assertEquals(listOf(2, 3), listOf("local", "cloud").map { backup.getJSONObject(it).getJSONObject("dailyCounts").getJSONObject(first.dailyCounts.keys.single()).getInt(habit.id) })
        runBlocking { first.applyConflict(false, true) }
        // A new device, starting from wiped preferences, reads 2. The first device's records won
        // and reached the cloud.
        assertEquals(2, device().progressCount(habit.id))

        // the second, behind now, changes too and takes the cloud's records instead
        second.incrementHabit(habit.id, 1)
        runBlocking { second.syncCloud() }
        assertTrue(second.syncConflict)
        runBlocking { second.applyConflict(true, false) }
        // This choice takes the cloud's records, so the local count drops to 2.
        assertEquals(2, second.progressCount(habit.id))
        // Resolving leaves neither a conflict nor a pending sync behind.
        assertTrue(!second.syncConflict && !second.syncPending)
    }

    @Test fun aJournalEntryIsStoredOnceAndImagesComeBackWhole() {
        val store = device(register = true)
        // The index-based pattern gives 3,000 bytes that are not all equal, so the round trip
        // compares real content.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val ref = runBlocking { store.uploadIcon(bytes, "image/jpeg", "note") }
        assertTrue(ref.startsWith("cos:"))
        // The image is read back by a separate store that only reconnects the saved session.
        assertArrayEquals(bytes, runBlocking { AppStore(context).apply { reconnectSavedSession() }.loadIcon(ref) })
        store.saveJournalDraft("j1", "晚风很好", listOf(ref))
        assertNull(runBlocking { store.appendJournal("j1", "晚风很好", listOf(ref)) })
        // Appending the same id "j1" twice still leaves a single entry after refresh.
        assertNull(runBlocking { store.appendJournal("j1", "晚风很好", listOf(ref)) })
        assertNull(runBlocking { store.refreshJournals() })
        assertEquals(listOf("晚风很好"), store.journalEntries.map { it.text })
        // The stored draft for "j1" is gone once the entry has been appended.
        assertTrue(store.journalDrafts.isEmpty())
    }

    @Test fun theUpdatePageShowsTheServersVersionAndChangelog() {
        // The update page only needs the server address; no sign-in happens here.
        val store = AppStore(context).apply { updateServerUrl(server.url) }
        rule.setContent { UpdatesScreen(store) {} }
        rule.waitUntil(10_000) { rows("• 花园里多了一张长椅") == 1 }
        assertEquals(1, rows("版本 1.1.0"))
    }
}
