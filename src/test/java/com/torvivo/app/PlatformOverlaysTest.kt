/*
 * Checks the overlays PlatformOverlays draws over the app: an update dialog driven by the server's
 * version JSON, a due-habit card with a one-time notification permission request, and the nearby
 * weather that WeatherState feeds to the scene banner. Each test starts its own servers through
 * server(), all stopped afterwards, and builds a fresh signed-in AppStore through device().
 * Effects run on mainThreadEffects, so coroutines resume on the main thread, and the tests wait
 * with waitUntil or waitForIdle. The tall screen keeps each screen whole in view without
 * scrolling.
 */
package com.torvivo.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.torvivo.server.TorvivoServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The in-app overlays (update, due habit, notification permission) and the nearby weather on the scene banner. */
@RunWith(RobolectricTestRunner::class)
// Each screen whole in view, with no scrolling (mainThreadEffects).
@Config(qualifiers = "w400dp-h3000dp")
class PlatformOverlaysTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(mainThreadEffects())
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A test may start more than one server, as the update test does; each one is kept here so
     * stop() can close all of them.
     */
    private val servers = mutableListOf<TorvivoServer>()

    @After fun stop() = servers.forEach { it.stop() }

    /**
     * code 2 publishes version name 1.2.0, the name the update dialog's title shows; minimum sets
     * the lowest version code the server still supports.
     */
    private fun server(code: Int = 1, minimum: Int = 1) = TorvivoServer(
        version = JSONObject().put("versionCode", code).put("versionName", "1.$code.0").put("minSupportedCode", minimum)
    ).start().also { servers += it }

    private fun device(server: TorvivoServer) = run {
        // The weather file is cleared as well, so no saved weather answer carries over between
        // tests.
        listOf("torvivo_store", "torvivo_private_v1", "torvivo_platform", "torvivo_weather").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // Built directly on the context; unlike the jobs tests, no PlatformStore singleton is
        // involved.
        AppStore(context).apply {
            updateServerUrl(server.url)
            assertNull(runBlocking { signIn("mei", "secret1", true) })
        }
    }

    /**
     * Counts nodes whose text matches exactly; 0 means the text is not shown.
     */
    private fun rows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun aNewerVersionIsOfferedForcedBelowTheMinimumAndOpensItsDownload() {
        val store = device(server(code = 2))
        rule.setContent { PlatformOverlays(store) }
        rule.waitUntil(10_000) { rows("小步 1.2.0 来了") == 1 }
        rule.onNodeWithText("立即下载").performClick()
        // The download button must start an activity whose data is the server's download address.
        assertEquals("https://127.0.0.1/download/torvivo.apk", shadowOf(context).nextStartedActivity.dataString)
        rule.onNodeWithText("以后再说").performClick()
        rule.waitForIdle()
        assertEquals(0, rows("小步 1.2.0 来了"))

        // a server that no longer supports this version: the dialog can't be put off
        store.updateServerUrl(server(code = 3, minimum = 2).url)
        // Only the server address changes, and the overlay reacts to it without being set up
        // again.
        rule.waitUntil(10_000) { rows("更新后继续小步") == 1 }
        assertEquals(0, rows("以后再说"))
    }

    @Test fun aDueHabitIsShownOnceAndNotificationsAreAskedForOnce() {
        val store = device(server())
        // A reminder at 00:00 is already past at any time of day, so the habit is due as soon as
        // the overlays are shown.
        store.saveHabit(Habit(title = "拉伸", subtitle = "站起来动一动", reminderTime = "00:00"))
        rule.setContent { PlatformOverlays(store) }
        rule.waitUntil(10_000) { rows("到你的「拉伸」时间啦") == 1 }
        assertEquals(1, rows("站起来动一动"))
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // The card's showing is expected to be paired with a request for the notification
        // permission.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        rule.onNodeWithText("知道了").performClick()
        rule.waitForIdle()
        assertEquals(0, rows("到你的「拉伸」时间啦"))

        // back in front: neither comes again today
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(0, rows("到你的「拉伸」时间啦"))
        // assertSame shows that no new permission request was made after the activity came back to
        // the front.
        assertSame(asked, shadowOf(rule.activity).lastRequestedPermission)
    }

    @Test fun nearbyWeatherShowsOnTheBannerOnlyWithLocationAllowed() {
        // reduceMotion keeps the scene still, so the compose rule can reach idle.
        val store = device(server()).apply { reduceMotion = true }
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A last-known network location gives WeatherState a position without waiting for a
        // location update.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47
        })
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Weather is switched on and marked as in the foreground before refresh is called.
        val weather = WeatherState(context, store).apply { enableWeather(true); foregroundChanged(true) }
        runBlocking { weather.refresh() }
        // result holds the server's weather answer; visualKind comes from its kind, and the label
        // is its label followed by the temperature and a degree sign.
        val answer = weather.result!!
        assertEquals(answer.getString("kind"), weather.visualKind)
        assertNotEquals("none", weather.visualKind)
        assertEquals("${answer.getString("label")} ${answer.getInt("temperature")}°", weather.label)
        // One composition swaps between the banner alone and the whole app when app is set.
        var app by mutableStateOf(false)
        rule.setContent {
            if (app) TorvivoApp(store, null, 0) {}
            else CompositionLocalProvider(LocalAppStore provides store, LocalWeather provides weather) { SceneBanner(store.theme) }
        }
        rule.waitForIdle()

        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        runBlocking { weather.refresh() }
        // Without the location permission, no weather is shown and the label reports that location
        // is not allowed.
        assertEquals("none", weather.visualKind)
        assertEquals("定位未授权", weather.label)
        // the scene itself is drawn from its drawable's paths
        assertTrue(loadSceneArtwork(context, store.theme).paths.size > 3)

        // turned on in the app with the permission already held: the weather comes at once
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Switched off first, so the weather has to come from turning it on inside the app.
        weather.enableWeather(false)
        app = true
        rule.waitUntil(10_000) { rows("我的") > 0 }
        rule.onAllNodesWithText("我的")[0].performClick()
        rule.waitUntil(10_000) { rows("附近天气") > 0 }
        // Turns on the second toggleable node on the profile screen; the wait below passes once
        // any text with a degree sign appears.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("°", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
