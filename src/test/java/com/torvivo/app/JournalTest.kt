/*
 * Tests the journal against a TorvivoServer started per test: writing an entry with photos,
 * finding it on the timeline, paging and zooming its photos, resending a draft, the composer's
 * limits while signed out, and converting old per-day notes. device wipes the two preference files
 * through fresh and signs lin in, registering only when asked. Later calls sign the same account
 * in again, acting as another install. Photos are real JPEG bytes from photo, uploaded through
 * uploadIcon, whose returned references become the entry's images. UI checks count nodes by text
 * or content description and poll with waitUntil.
 */
package com.torvivo.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The journal: the composer, the timeline, an entry's detail and its photos, and old notes. */
@RunWith(RobolectricTestRunner::class)
// Each screen whole in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class JournalTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TorvivoServer().start()
    private val today = LocalDate.now()

    @After fun stop() = server.stop()

    /**
     * commit writes synchronously, so an AppStore made right after starts from empty preferences.
     */
    private fun fresh() = listOf("torvivo_store", "torvivo_private_v1").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }

    private fun device(register: Boolean = false) = run {
        fresh()
        AppStore(context).apply {
            updateServerUrl(server.url)
            assertNull(runBlocking { signIn("lin", "secret1", register) })
        }
    }

    /**
     * A 40 × 30 bitmap filled with one colour and compressed to JPEG at quality 88, giving each
     * upload a small, decodable image.
     */
    private fun photo(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 88, it)
    }.toByteArray()

    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun pictures(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size

    @Test fun anEntryWithTwoPhotosIsSavedAndOpensFromTheTimelineWithItsPhotos() {
        val store = device(register = true)
        // Two colours make the two uploads different images.
        val refs = runBlocking { listOf(store.uploadIcon(photo(0xFF88AA66.toInt()), "image/jpeg", "note"), store.uploadIcon(photo(0xFF3366AA.toInt()), "image/jpeg", "note")) }
        store.saveJournalDraft("evening", "", refs)
        // Switching this flag swaps the composer for the timeline within the same composition.
        val timeline = mutableStateOf(false)
        rule.setContent {
            CompositionLocalProvider(LocalAppStore provides store) {
                if (timeline.value) JournalTimelineScreen(store, { timeline.value = false })
                else Column(Modifier.verticalScroll(rememberScrollState())) { JournalComposer(store, today) }
            }
        }
        // The draft's two references fill two of the nine photo slots.
        assertEquals(1, rows("2/9"))
        rule.onNode(hasSetTextAction()).performTextReplacement("晚霞落在河面上")
        rule.onNodeWithText("收好这一刻").performClick()
        rule.waitUntil(10_000) { rows("这一刻，已经收好了") == 1 }
        // The saved entry keeps both references in their upload order, and saving clears the
        // draft.
        assertEquals(listOf("晚霞落在河面上" to refs), store.journalEntries.map { it.text to it.images })
        assertTrue(store.journalDrafts.isEmpty())

        timeline.value = true
        // The timeline groups entries under their date with a count.
        rule.waitUntil(10_000) { rows("$today · 1 条") == 1 }
        rule.onNodeWithText("晚霞落在河面上").performClick()
        rule.waitUntil(10_000) { pictures("上传的图片") == 2 }
        // Opening the second thumbnail starts the viewer on photo 2 of 2.
        rule.onAllNodesWithContentDescription("上传的图片")[1].performClick()
        rule.waitUntil(10_000) { pictures("随记照片") > 0 && rows("2 / 2") == 1 }
        rule.onNodeWithContentDescription("上一张").performClick()
        rule.waitUntil(10_000) { rows("1 / 2") == 1 }
        rule.onAllNodesWithContentDescription("放大")[0].performClick()
        rule.waitUntil(10_000) { pictures("照片缩放 150%") == 1 }
        // one finger moves the zoomed photo
        val left = rule.onNodeWithContentDescription("随记照片").fetchSemanticsNode().positionInRoot.x
        rule.onNodeWithContentDescription("照片缩放 150%").performTouchInput { swipe(center, center + Offset(60f, 0f)) }
        // A move of more than half the drag counts as the zoomed photo following the finger.
        rule.waitUntil(10_000) { rule.onNodeWithContentDescription("随记照片").fetchSemanticsNode().positionInRoot.x > left + 30f }
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitUntil(10_000) { pictures("随记照片") == 0 }
        rule.onNodeWithText("晚霞落在河面上").assertExists()
    }

    @Test fun aDraftSentAgainIsNotStoredTwice() {
        val store = device(register = true)
        store.saveJournalDraft("sea", "海边的风", emptyList())
        // The app as it restarts with the draft, while the first save reaches the server.
        val restarted = AppStore(context).apply { runBlocking { reconnectSavedSession() } }
        assertNull(runBlocking { store.appendJournal("sea", "海边的风", emptyList()) })
        rule.setContent { JournalComposer(restarted, today) }
        rule.onNodeWithText("收好这一刻").performClick()
        rule.waitUntil(10_000) { rows("这一刻，已经收好了") == 1 }
        assertNull(runBlocking { restarted.refreshJournals() })
        // After both sends the server holds one entry, with the draft's id sea.
        assertEquals(listOf("sea"), restarted.journalEntries.map { it.id })
    }

    @Test fun theComposerKeepsItsLimitsAndSignedOutTheDraftStaysThroughARestart() {
        // No sign-in follows, so the composer runs signed out.
        fresh()
        val store = AppStore(context)
        // Nine references fill every photo slot.
        store.saveJournalDraft("full", "", List(9) { "cos:photo$it" })
        rule.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { JournalComposer(store, today) } }
        rule.onNodeWithText("9/9").assertIsNotEnabled()
        // One character over the limit; the field keeps 5000.
        rule.onNode(hasSetTextAction()).performTextReplacement("长".repeat(5001))
        rule.waitUntil(10_000) { rows("5000 / 5000") == 1 }
        rule.onNodeWithText("收好这一刻").performClick()
        rule.waitUntil(10_000) { rows("登录后才能收好随记，这一条已留作本机草稿") == 1 }
        // A new AppStore reads the draft back from preferences, as after a restart.
        val draft = AppStore(context).journalDrafts.single()
        assertEquals("full" to 5000, draft.id to draft.text.length)
        assertEquals(9, draft.images.size)
    }

    @Test fun oldDayNotesBecomeEntriesOnce() {
        val first = device(register = true)
        // Seeds the account's server profile at revision 1 with a note and its image under one
        // date.
        server.profiles[first.onlineUserId!!] = 1 to JSONObject()
            .put("notes", JSONObject().put("2025-04-02", "那天下了一场雨"))
            .put("noteImages", JSONObject().put("2025-04-02", JSONArray().put("cos:old")))
        // Each round signs in again on wiped preferences; the notes are still in the server
        // profile both times, yet each round ends with one entry equal to the same legacyJournal
        // value, whose id comes from its content.
        repeat(2) {
            val store = device()
            assertEquals(mapOf("2025-04-02" to "那天下了一场雨"), store.notes)
            assertNull(runBlocking { store.refreshJournals() })
            val entry = store.journalEntries.single()
            assertEquals(legacyJournal("2025-04-02", "那天下了一场雨", listOf("cos:old")).copy(pendingMigration = false), entry)
            // Once converted, the day notes and their images are dropped from the store.
            assertTrue(store.notes.isEmpty() && store.noteImages.isEmpty())
        }
    }
}
