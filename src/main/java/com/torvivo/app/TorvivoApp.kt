/*
 * Sets up the theme from the chosen garden palette, provides the store, garden, celebration and
 * weather as CompositionLocals, and holds the shell's navigation state. That state passes as
 * MutableStates or setters into HomeShellBottomBar and HomeShellContent, so those can change it.
 * Several effects run alongside: one tracks whether the activity is resumed, one rolls today over
 * at midnight, one syncs today's counts after changes, one refreshes weather while resumed, and
 * one turns an incoming destination into shell state. The editor sheet, rewards sheet and overlays
 * are composed after the Scaffold, inside the same providers.
 */
package com.torvivo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/**
 * Paired by index with TabIcons; both lists hold five entries in the same order.
 */
private val TabLabels = listOf("今天", "种子架", "小队", "回顾", "我的")
private val TabIcons = listOf(Icons.Outlined.Today, Icons.Outlined.Eco, Icons.Outlined.Groups, Icons.Outlined.AutoStories, Icons.Outlined.Person)

/**
 * The app's root: the theme from the garden palette, the shared CompositionLocals, the tab shell with
 * its sheets and overlays, and the pages that a shortcut, the widget or a notification asks for.
 */
@Composable
fun TorvivoApp(store: AppStore, destination: String?, destinationVisit: Int, onDestinationHandled: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A theme key that matches no palette falls back to the first palette.
    val garden = GardenThemes.firstOrNull { it.key == store.theme } ?: GardenThemes.first()
    val celebration = remember { CelebrationController() }
    // Rebuilt when the server address or the signed-in user changes. Because it is also a key of
    // the weather effect, that effect restarts with the new instance.
    val weather = remember(store.serverUrl, store.onlineUserId) { WeatherState(context, store) }
    // Incremented when a destination sends the user back to the first tab. This makes returning to
    // the same tab a state change even when the index stays 0.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val tabVisit = rememberSaveable { mutableIntStateOf(0) }
    val habitReview = rememberSaveable { mutableStateOf<String?>(null) }
    val shortcutPage = rememberSaveable { mutableStateOf<String?>(null) }
    val editor = rememberSaveable { mutableStateOf(false) }
    val editingId = rememberSaveable { mutableStateOf<String?>(null) }
    val rewards = rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable: a sync error is lost on recreation until the next sync sets it
    // again.
    var syncError by remember { mutableStateOf<String?>(null) }
    var today by remember { mutableStateOf(LocalDate.now()) }
    // Seeded from the current lifecycle state, so the first composition knows whether it is
    // already resumed before any event arrives.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    DisposableEffect(lifecycle) {
        // Re-reads the lifecycle state on every event instead of mapping individual events.
        val observer = LifecycleEventObserver { _, _ -> resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Today stays current across midnight; the store settles the day that ended.
    LaunchedEffect(Unit) {
        while (true) {
            val now = LocalDateTime.now()
            // Sleeps until the next midnight plus one second. Example: at 23:59:30 the wait is
            // 30,000 + 1,000 ms, so LocalDate.now() below already returns the new day.
            delay(now.until(now.toLocalDate().plusDays(1).atStartOfDay(), ChronoUnit.MILLIS) + 1_000)
            today = LocalDate.now()
            // Runs after today is updated, so the screens and the store move to the new day
            // together.
            store.reconcile()
        }
    }
    // While signed in, today's counts reach the teams shortly after they change; a failure shows on
    // Today with its retry, and a later success clears it.
    LaunchedEffect(store.onlineUserId, store.dailyCounts) {
        // Any new change to the user or the counts restarts this effect and cancels the pending
        // wait. A burst of taps therefore syncs once, 1.1 s after the last one.
        delay(1_100)
        // When signed out this yields null, which clears any earlier error.
        syncError = store.onlineUserId?.let { syncProfileTodayProgress(store) }
    }
    LaunchedEffect(weather, resumed, weather.enabled) {
        weather.foregroundChanged(resumed)
        // When resumed turns false, the effect restarts and this loop does not run.
        // foregroundChanged still reports the change to the weather state.
        while (resumed) {
            weather.refresh()
            // 30 × 60,000 ms, so one refresh every half hour while in the foreground.
            delay(30 * 60_000L)
        }
    }
    // A destination is handled once per visit, so the same page asked for again opens again.
    LaunchedEffect(destination, destinationVisit) {
        when (destination) {
            // Null returns before onDestinationHandled, so only a real request is acknowledged.
            null -> return@LaunchedEffect
            "add" -> { editingId.value = null; editor.value = true }
            "quick", "timer" -> { habitReview.value = null; shortcutPage.value = destination }
            else -> { tab.intValue = 0; tabVisit.intValue++; habitReview.value = null; shortcutPage.value = null; editor.value = false; rewards.value = false }
        }
        onDestinationHandled()
    }

    val colors = lightColorScheme(
        primary = garden.green, onPrimary = Color(0xFFFFFBEF), primaryContainer = garden.light, onPrimaryContainer = Ink,
        secondary = Coral, background = garden.paper, onBackground = Ink, surface = Color(0xFFFFFAEB), onSurface = Ink,
        surfaceVariant = garden.light, onSurfaceVariant = Muted, outline = WoodDark, error = Warning,
    )
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(
            LocalAppStore provides store,
            LocalGarden provides garden,
            LocalCelebration provides celebration,
            LocalWeather provides weather,
        ) {
            Scaffold(
                containerColor = garden.paper,
                bottomBar = {
                    HomeShellBottomBar(TabLabels, tab, tabVisit, habitReview, shortcutPage, editor, rewards, TabIcons)()
                },
                snackbarHost = { HomeShellSnackbar(snackbar)() },
            ) { padding ->
                HomeShellContent(
                    padding, store, shortcutPage.value, { shortcutPage.value = it }, habitReview.value, { habitReview.value = it },
                    { editingId.value = it }, { editor.value = it }, { rewards.value = it }, scope, { tab.intValue = it },
                    tab.intValue, tabVisit.intValue, today, syncError, { syncError = it }, snackbar,
                )
            }
            // A null editingId, or an id not in store.habits, opens the editor for a new habit.
            // Saving closes it and opens the review for the returned id.
            if (editor.value) {
                HabitEditor(store.habits.firstOrNull { it.id == editingId.value }, store, { id -> editor.value = false; habitReview.value = id }) { editor.value = false }
            }
            if (rewards.value) RewardGardenSheet(store) { rewards.value = false }
            PlatformOverlays(store)
            CloudSyncEffect(store)
            CelebrationOverlay(celebration, store.reduceMotion)
        }
    }
}
