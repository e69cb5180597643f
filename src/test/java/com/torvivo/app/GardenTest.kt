/*
 * Runs the garden screen and the profile's potted plant as Compose UI tests under Robolectric,
 * against a TorvivoServer started for each test and stopped after it. Each test builds a fresh
 * device: it wipes the two preference files, points a new AppStore at the server and signs in. It
 * then either shows GardenScreen or calls store methods directly, and checks plants, resources and
 * refusal texts. Garden actions finish asynchronously, so checks poll for visible text with
 * waitFor rather than asserting at once. Server refusals arrive as thrown exceptions and are
 * compared through gardenError.
 */
package com.torvivo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The garden screen against the server replacement: planting, care, a teammate's garden and the share card. */
@RunWith(RobolectricTestRunner::class)
// The whole garden in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class GardenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(mainThreadEffects())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built with the test instance, and JUnit makes one instance per test method, so each test
     * gets its own server.
     */
    private val server = TorvivoServer().start()

    // A state change left unapplied when a test ends would stall Compose in the tests after it.
    @After fun stop() {
        // Runs before server.stop, so main-thread tasks still queued by the test get to run while
        // the server is up.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** A new install: no app data, signed in as a new user. */
    private fun device(user: String) = run {
        // commit writes the wipe synchronously, before the AppStore below reads the files;
        // otherwise data from an earlier device in the same test would carry over.
        listOf("torvivo_store", "torvivo_private_v1").forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        AppStore(context).apply {
            updateServerUrl(server.url)
            // signIn yields null on success, so a non-null result fails here; the third argument
            // registers the user as new.
            assertNull(runBlocking { signIn(user, "secret1", true) })
        }
    }

    /**
     * With ownerId null the screen shows the signed-in user's own garden; a teammate's id shows
     * theirs, as in the team test.
     */
    private fun show(store: AppStore, ownerId: String? = null) =
        rule.setContent { CompositionLocalProvider(LocalAppStore provides store) { GardenScreen(store, ownerId) {} } }

    /**
     * Counts matches instead of selecting one node, so zero matches gives false rather than
     * failing the test.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds and fails with a timeout if the text never shows.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { seen(text) }
    /**
     * Needs exactly one node with the text; none or several fail the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun aSeedPlantedFromThePotOnTheProfileGrowsWithCheckIns() {
        val store = device("mei")
        val habit = Habit(title = "读书", target = 1, reward = 50)
        store.saveHabit(habit)
        // One controller is shared by the pot and the overlay through LocalCelebration.
        val celebration = CelebrationController()
        rule.setContent {
            CompositionLocalProvider(LocalAppStore provides store, LocalCelebration provides celebration) {
                HomePottedPlant(store)
                CelebrationOverlay(celebration, reduceMotion = true)
            }
        }
        rule.onNodeWithText("花园里还空着，去种下第一颗种子吧").performClick()
        waitFor("已获得努力值 0")
        tap("种下种子")
        tap("向日葵")
        tap("种下向日葵")
        waitFor("「向日葵」种下啦")
        waitFor("向日葵 · 种子")
        // The first plant takes plot 0, the first free one.
        assertEquals(0, store.gardenPlants.single().plot)
        // Completing the target of 1 earns the reward of 50; with 450 left at 50 effort, the
        // sunflower matures 500 effort past its start effort of 0.
        store.incrementHabit(habit.id, 1)
        waitFor("向日葵 · 嫩芽")
        assertTrue(seen("还差 450 点成熟"))
    }

    @Test fun theOwnPlantIsWateredAndFertilizedOnceADay() {
        val store = device("mei")
        store.plantSeed("mint")
        show(store)
        waitFor("已获得努力值 0")
        tap("浇水")
        // Watering adds 5 and fertilizing 8, giving the care bonus of 13 checked below.
        waitFor("照料好了，它多长了 5 点")
        tap("施肥")
        waitFor("照料好了，它多长了 8 点")
        val plant = store.gardenPlants.single()
        assertEquals(13, plant.careBonus)
        assertEquals(LocalDate.now().toString(), plant.lastWateredOn)
        tap("浇水")
        waitFor("今天已经给它浇过水了")
        // the server holds the same rule
        val refused = runCatching { runBlocking { store.performGardenCare(store.onlineUserId!!, plant.id, "fertilize") } }.exceptionOrNull() as Exception
        assertEquals("今天已经给它施过肥了", gardenError(refused))
    }

    /**
     * Each device() call wipes the shared preferences, but the three AppStore objects stay in
     * memory, each signed in as its own user.
     */
    @Test fun caringForATeammatesPlantBringsTheBonusHome() {
        val lan = device("lan")
        val mei = device("mei")
        val kai = device("kai")
        // lan creates the team and mei joins by its code; kai never joins, which sets up the
        // refusal at the end.
        runBlocking { lan.createTeam("花友", "一起种花", "") }
        runBlocking { mei.joinTeam(lan.teams.single().code) }
        lan.plantSeed("rose")
        // Syncing puts lan's rose on the server so that mei can load it.
        assertNull(runBlocking { lan.syncCloud() })
        // The first element of the profile pair is the revision, kept to show later that care does
        // not change it.
        val revision = server.profiles.getValue(lan.onlineUserId!!).first
        show(mei, lan.onlineUserId)
        waitFor("lan的花园")
        waitFor("玫瑰 · 种子")
        tap("浇水")
        waitFor("帮 TA 照料好了，你的花园也得到 5 点生长值")
        // The helper's wallet gets the same 5 that watering gives the plant.
        assertEquals(5, mei.gardenResource.wallet)
        tap("浇水")
        waitFor("今天已经给它浇过水了")
        // the owner still waters their own plant today, and the care moved no revision
        runBlocking { lan.loadGarden() }
        assertEquals(5, lan.gardenPlants.single().careBonus)
        assertEquals(revision, server.profiles.getValue(lan.onlineUserId!!).first)
        // lan's own watering adds another 5 (5 + 5 = 10), so the teammate's care did not use up
        // the owner's daily water.
        runBlocking { lan.performGardenCare(lan.onlineUserId!!, lan.gardenPlants.single().id, "water") }
        assertEquals(10, lan.gardenPlants.single().careBonus)
        // With the revision unchanged, the sync succeeds and raises no conflict.
        assertNull(runBlocking { lan.syncCloud() })
        assertFalse(lan.syncConflict)
        val stranger = runCatching { runBlocking { kai.loadGarden(lan.onlineUserId) } }.exceptionOrNull() as Exception
        assertEquals("只能去小队伙伴的花园串门", gardenError(stranger))
    }

    @Test fun matureSunflowersOpenAFourthPlotThatStaysWithTheAccount() {
        val store = device("mei")
        val planted = LocalDate.now().minusDays(20).toString()
        // Two sunflowers planted 20 days ago, started at effort 0 and 500, and a mint started at
        // 1000; the habit below lifts effort to 1000.
        store.acceptGardenResponse(listOf(
            GardenPlant(speciesId = "sunflower", startEffort = 0, plantedAt = planted, plot = 0),
            GardenPlant(speciesId = "sunflower", startEffort = 500, plantedAt = planted, plot = 1),
            GardenPlant(speciesId = "mint", startEffort = 1000, plot = 2),
        ), GardenResource())
        val habit = Habit(title = "长跑", target = 1, reward = 1000)
        store.saveHabit(habit)
        store.incrementHabit(habit.id, 1)
        val id = store.onlineUserId!!
        // Destructured in the order given above: two sunflowers, then the mint.
        val (first, second, mint) = store.gardenPlants
        // At effort 1000 the mint has grown nothing past its start, so harvesting is refused.
        val young = runCatching { runBlocking { store.performGardenCare(id, mint.id, "harvest") } }.exceptionOrNull() as Exception
        assertEquals("还没有成熟，再陪它长一长", gardenError(young))
        runBlocking { store.performGardenCare(id, first.id, "harvest") }
        // Harvesting frees plot 0, so it is again the first free plot of three.
        assertEquals(0, GardenLogic.firstFreePlot(store.gardenPlants, 3))
        assertEquals(GardenResource(500, 0, 3, 600, 0, LocalDate.now().toString()), store.gardenResource)
        assertFalse(store.gardenResource.canUnlock)
        val short = runCatching { runBlocking { store.performGardenCare(id, kind = "unlock") } }.exceptionOrNull() as Exception
        // 100 short with 500 in the first field means the unlock asks for 600, the value in the
        // fourth field above.
        assertEquals("生长值还差 100，先收集成熟的植物吧", gardenError(short))
        runBlocking { store.performGardenCare(id, second.id, "harvest") }
        // The same requestId sent twice unlocks once: plots go from 3 to 4, and the first field
        // drops to 400 (500 + 500 from the second harvest − 600).
        runBlocking { store.performGardenCare(id, kind = "unlock", requestId = "u1") }
        runBlocking { store.performGardenCare(id, kind = "unlock", requestId = "u1") }
        assertEquals(GardenResource(400, 0, 4, 1500, 0, LocalDate.now().toString()), store.gardenResource)

        // signed out, the account's resource is gone: three plots and no unlock
        store.signOut()
        show(store)
        waitFor("请登录后再查看花园")
        // Signed out, the line shows zero growth value and three of six plots.
        assertTrue(seen("生长值 0 · 花田 3/6"))
        assertTrue(rule.onAllNodesWithText("解锁第", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aPlantIsSharedAsAPngCardThroughTheFileProvider() {
        val store = device("mei")
        store.plantSeed("daisy")
        show(store)
        waitFor("已获得努力值 0")
        // runCatching turns the failed enabled-assertion into false, so waitUntil keeps polling
        // until the share button is enabled.
        val shareReady = { rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("分享图片卡片").assertIsEnabled() }.isSuccess } }
        tap("分享")
        shareReady()
        // typing past the caption's 100 characters leaves the card as it is, ready to share
        rule.onNode(hasSetTextAction()).performTextReplacement("花".repeat(100))
        shareReady()
        // This character would take the caption to 101, past its limit.
        rule.onNode(hasSetTextAction()).performTextInput("开")
        shareReady()
        tap("分享图片卡片")
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Robolectric's shadow application records started activities; peek leaves the entry
        // queued for the read below.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI comes from a FileProvider whose authority is the package name plus ".files".
        assertEquals("${context.packageName}.files", uri.authority)
        // The URI's last segment is the file name within the cache's garden-shares folder.
        val card = File(File(context.cacheDir, "garden-shares"), uri.lastPathSegment!!)
        // Bytes 1 to 3 of a PNG file's signature spell PNG.
        assertEquals("PNG", String(card.readBytes().copyOfRange(1, 4)))
        // A sheet left open with its field in focus would keep Compose busy in the next test.
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitUntil(10_000) { !seen("分享我的植物") }
    }
}
