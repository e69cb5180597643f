/*
 * Schedules habit reminder alarms, posts habit and team notifications, shrinks picked images for
 * upload, validates app version info, and hosts the Compose overlays that connect these pieces.
 * PlatformOverlays drives most of it: on resumes and store changes it re-syncs alarms, the widget
 * and team jobs, polls for due habits and team notices, and checks the server for a newer or
 * required version. ReminderScheduler.handle takes an alarm's broadcast intent, notifies if the
 * habit is still due and reschedules through sync. The overlays and notifyTeamOnce share one
 * private preferences file for cached version payloads, dismissal flags, the permission-asked flag
 * and posted-notice markers.
 */
package com.torvivo.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Channel id for habit reminders; notifyHabit creates it before every post, so posting works even
 * if nothing set it up earlier.
 */
internal const val REMINDER_CHANNEL = "torvivo_gentle_reminders"

/**
 * Action stamped on every alarm intent; handle ignores intents that lack it.
 */
private const val REMINDER_ACTION = "com.torvivo.app.HABIT_REMINDER"

private const val TEAM_REMINDER_CHANNEL = "torvivo_team_reminders_v2"

/** Habit reminders (an alarm at each habit's reminder time) and the team notices. */
object ReminderScheduler {
    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)

    /**
     * Creating a channel whose id already exists does not reset the importance the user chose, so
     * repeated calls before each post are harmless.
     */
    fun createChannel(context: Context) {
        manager(context).createNotificationChannel(NotificationChannel(REMINDER_CHANNEL, "温柔提醒", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun createTeamChannel(context: Context) {
        manager(context).createNotificationChannel(NotificationChannel(TEAM_REMINDER_CHANNEL, "小队提醒", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Allowed only when app notifications are on and the channel is not set to none; a channel
     * that does not exist yet gives null importance and so counts as allowed.
     */
    private fun allowed(context: Context, channel: String) = manager(context).let {
        it.areNotificationsEnabled() && it.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun notificationsAllowed(context: Context) = allowed(context, REMINDER_CHANNEL)

    fun teamNotificationsAllowed(context: Context) = allowed(context, TEAM_REMINDER_CHANNEL)

    /**
     * Every habit uses request code 0, but the per-habit data URI makes the intents distinct, so
     * each habit has its own alarm. Rebuilding the same intent later finds that alarm again to
     * cancel or replace it, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun alarm(context: Context, account: String, habitId: String) = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, ReminderReceiver::class.java).setAction(REMINDER_ACTION)
            .setData(Uri.parse("torvivo://reminder/${Uri.encode(habitId)}"))
            .putExtra("account", account).putExtra("habit", habitId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Sets an alarm at the next reminder time of each habit that has one, and clears the others. */
    fun sync(context: Context, store: AppStore) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        // When this account value is blank, the check below cancels every habit's alarm.
        val account = shortcutAccount(store)
        val now = LocalDateTime.now()
        store.habits.forEach { habit ->
            val pending = alarm(context, account, habit.id)
            // A blank or unparsable reminder time gives null, which also cancels the alarm.
            val time = runCatching { LocalTime.parse(habit.reminderTime) }.getOrNull()
            if (account.isBlank() || time == null || habit.deletedOn.isNotBlank() || habit.archived || habit.paused) {
                alarms.cancel(pending)
                return@forEach
            }
            val today = now.toLocalDate()
            // Example: reminder 08:00, now 07:30, habit scheduled today and not completed gives an
            // alarm today at 08:00. At 09:00, or once completed, it moves to tomorrow 08:00
            // without checking tomorrow's schedule, which handle re-checks when it fires.
            val dueToday = now.toLocalTime() < time && store.scheduledHabits(today).any { it.id == habit.id } && !store.isCompleted(habit.id)
            val next = (if (dueToday) today else today.plusDays(1)).atTime(time)
            // The alarm is inexact but may fire during Doze; reusing the same PendingIntent
            // replaces any earlier alarm for this habit.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pending)
        }
    }

    /** A reminder alarm: notifies when the habit is still due today, then sets the next alarm. */
    fun handle(context: Context, intent: Intent) {
        val store = PlatformStore.get(context)
        // An alarm carrying another account's id posts nothing, but the sync below still runs and
        // rebuilds alarms for the current account.
        if (intent.action == REMINDER_ACTION && intent.getStringExtra("account") == shortcutAccount(store)) {
            store.reconcile()
            // Only a habit in the default scheduled list that is active and not yet completed is
            // notified; a blank subtitle falls back to a default line.
            store.scheduledHabits().firstOrNull {
                it.id == intent.getStringExtra("habit") && !it.archived && !it.paused && !store.isCompleted(it.id)
            }?.let { notifyHabit(context, store, it, it.subtitle.ifBlank { "慢慢来，留一点时间给自己。" }) }
        }
        // Runs for every intent, matching or not, so the next alarm is set again after each one
        // fires.
        sync(context, store)
    }

    /**
     * The account in the tag keeps two accounts' notifications for the same habit id from
     * replacing each other; cancelHabit rebuilds the same tag with id 0.
     */
    private fun tag(store: AppStore, habitId: String) = "habit:${shortcutAccount(store)}:$habitId"

    /** The habit's notification, with "complete" (+1) and "snooze 10 minutes" actions. */
    fun notifyHabit(context: Context, store: AppStore, habit: Habit, text: String) {
        createChannel(context)
        // Returns silently when the user has blocked app or channel notifications.
        if (!notificationsAllowed(context)) return
        // Both actions come from QuickActions and differ only in the action kind passed in.
        val complete = QuickActions.pending(context, QuickActions.intent(context, store, habit, QuickActions.COMPLETE))
        val snooze = QuickActions.pending(context, QuickActions.intent(context, store, habit, QuickActions.SNOOZE))
        val notification = Notification.Builder(context, REMINDER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("到「${habit.title}」的时间啦")
            .setContentText("$text · ${store.progressCount(habit.id)}/${store.targetFor(habit.id)} ${habit.unit}")
            .setContentIntent(shortcutLaunch(context, "quick"))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .addAction(Notification.Action.Builder(null, "完成 +1", complete).build())
            .addAction(Notification.Action.Builder(null, "稍后 10 分钟", snooze).build())
            .build()
        // Any exception from posting is swallowed, so a reminder never fails its caller.
        runCatching { manager(context).notify(tag(store, habit.id), 0, notification) }
    }

    fun cancelHabit(context: Context, store: AppStore, habitId: String) {
        manager(context).cancel(tag(store, habitId), 0)
    }

    /**
     * Server and user are part of the marker, so the same item id from another account or server
     * gets its own notice.
     */
    fun teamNotificationMarker(serverUrl: String, userId: String, itemId: String) = "team:$serverUrl:$userId:$itemId"

    /** Posts a team notice once per marker, however often it is seen again. */
    fun notifyTeamOnce(context: Context, marker: String, title: String, body: String) {
        // Same preferences file that PlatformOverlays uses; each posted marker is stored as a
        // boolean key.
        val seen = context.getSharedPreferences("torvivo_platform", Context.MODE_PRIVATE)
        if (seen.getBoolean(marker, false)) return
        createTeamChannel(context)
        // Returning here leaves the marker unset, so the notice can still be posted once
        // notifications are allowed again.
        if (!teamNotificationsAllowed(context)) return
        val notification = Notification.Builder(context, TEAM_REMINDER_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(shortcutLaunch(context, "today"))
            .setAutoCancel(true)
            .build()
        runCatching { manager(context).notify(marker, 0, notification) }
        // Marked after the attempt even if notify threw, so a failed post is not retried.
        seen.edit().putBoolean(marker, true).apply()
    }
}

/**
 * Returns a callback that opens the system picker for images, shrinks the chosen one to a JPEG and
 * uploads it via store.uploadIcon with the given purpose, reporting the upload's string result or
 * any failure through onResult.
 */
@Composable
fun rememberImagePicker(
    store: AppStore,
    purpose: String,
    onResult: (Result<String>) -> Unit
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher callback and coroutine outlive a single composition; reading through this state
    // makes them call the latest onResult, not the first one.
    val currentOnResult = rememberUpdatedState(onResult)
    val picking = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) {
            // A cancelled pick also reports a failure, so callers hear back after a launch that
            // opened the picker.
            currentOnResult.value(Result.failure(ApiException("已取消选择")))
        } else {
            picking.value = true
            scope.launch {
                val result = runCatching {
                    // Decoding and compressing run on the IO dispatcher; the upload is a suspend
                    // call made from the composition's scope.
                    val bytes = withContext(Dispatchers.IO) { prepareImage(context, uri) }
                    store.uploadIcon(bytes, "image/jpeg", purpose)
                }
                // Cleared before reporting, so onResult may start another pick at once.
                picking.value = false
                currentOnResult.value(result)
            }
        }
    }
    // Keyed on launcher and state holder, so recompositions get the same lambda instance.
    return remember(launcher, currentOnResult) {
        {
            // Ignore taps while a previous pick is still being processed
            if (!picking.value) {
                // launch can throw, for example when no activity handles the request; that is
                // reported as a failure, not thrown.
                runCatching { launcher.launch("image/*") }
                    .onFailure { error -> currentOnResult.value(Result.failure(error)) }
            }
        }
    }
}

/**
 * Opens the uri three times (bounds, pixels, EXIF) because each decode consumes its stream.
 * Returns JPEG bytes whose longer side is at most 512 px, turned upright according to EXIF
 * orientation.
 */
internal fun prepareImage(context: Context, uri: Uri): ByteArray {
    val resolver = context.contentResolver

    fun openInput() = resolver.openInputStream(uri)

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    openInput()?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
    // A null stream or an undecodable file leaves no positive size and ends here.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiException("无法读取这张图片，请换一张试试")

    // Downsample by powers of two until the longer side fits within 1024 px
    var sample = 1
    // Example: 4000×3000 gives 4000, then 2000, then 1000, which fits in 1024, so the sample is 4
    // and the decode is about 1000×750.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2

    val decoded = openInput()?.use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw ApiException("无法读取这张图片")
    // An unreadable stream yields null and a missing tag ORIENTATION_NORMAL; both leave the matrix
    // as identity.
    val orientation = runCatching {
        openInput()?.use { input -> ExifInterface(input).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        ) }
    }.getOrNull()
    // TRANSPOSE and TRANSVERSE are a mirror plus a quarter turn; any other value, including null,
    // leaves the identity matrix.
    val oriented = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                postScale(-1f, 1f)
                postRotate(270f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                postScale(-1f, 1f)
                postRotate(90f)
            }
        }
    }.let { matrix -> Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true) }

    // Continuing the example, 1000×750 scales by 512/1000 to 512×384. A 300×200 image hits the 512
    // floor, gets scale 1 and is never enlarged.
    val scale = 512f / max(oriented.width, oriented.height).coerceAtLeast(512)
    val scaled = Bitmap.createScaledBitmap(
        oriented,
        (oriented.width * scale).toInt().coerceAtLeast(1),
        (oriented.height * scale).toInt().coerceAtLeast(1),
        true
    )
    // JPEG has no alpha, so transparent images are flattened onto the app's background colour
    val flat = if (scaled.hasAlpha()) {
        // A fresh opaque bitmap is filled first, then the scaled image is drawn over it so
        // transparent pixels take the fill colour.
        Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).apply {
                drawColor(Color.rgb(250, 245, 231))
                drawBitmap(scaled, 0f, 0f, null)
            }
        }
    } else {
        scaled
    }
    // Quality 88; a false return from compress becomes an ApiException.
    return try {
        ByteArrayOutputStream().use { output ->
            if (!flat.compress(Bitmap.CompressFormat.JPEG, 88, output)) throw ApiException("图片处理失败")
            output.toByteArray()
        }
    } finally {
        // createBitmap and createScaledBitmap can return their source when nothing changes, so
        // each stage is recycled only if it is a distinct bitmap, and decoded is recycled last.
        if (flat !== scaled) flat.recycle()
        if (scaled !== oriented) scaled.recycle()
        if (oriented !== decoded) oriented.recycle()
        decoded.recycle()
    }
}

/**
 * Picks the changelog entry whose version equals versionName, else the first object entry, and
 * takes its string changes. If that entry has no changes array, plain strings in the changelog are
 * used instead. Lines are trimmed and cut to 300 characters; empty and repeated lines are dropped,
 * and at most 20 are kept.
 */
fun versionChanges(json: JSONObject): List<String> {
    // With no changelog array there are no lines.
    val log = json.optJSONArray("changelog") ?: return emptyList()
    val entries = (0 until log.length()).map { index -> log.opt(index) }
    val entry = entries.filterIsInstance<JSONObject>().firstOrNull { item ->
        item.optString("version") == json.optString("versionName")
    } ?: entries.filterIsInstance<JSONObject>().firstOrNull()
    val changes = entry?.optJSONArray("changes")?.let { array ->
        (0 until array.length()).mapNotNull { index -> array.opt(index) as? String }
    } ?: entries.filterIsInstance<String>()
    return changes.map { line -> line.trim().take(300) }
        .filter(String::isNotEmpty)
        .distinct()
        .take(20)
}

/**
 * Parses a version payload and checks it against the server it came from. Any failure throws,
 * either from require or from getString/getLong on a missing key, and callers treat that as no
 * usable version.
 */
private fun readVersion(payload: JSONObject, serverUrl: String): AppVersion {
    val download = URI(payload.getString("downloadUrl"))
    val server = URI(serverUrl)
    // Only accept downloads served over HTTPS from the same host as the current server
    require(download.scheme == "https" && download.host.equals(server.host, ignoreCase = true) && download.userInfo == null && download.fragment == null) {
        "更新地址不属于当前服务"
    }
    val code = payload.getLong("versionCode")
    val minimum = payload.getLong("minSupportedCode")
    // Example: code 12 with minimum 10 passes; minimum 0 or 13 fails.
    require(code > 0 && 1 <= minimum && minimum <= code) { "版本信息不完整" }
    // A missing versionName falls back to the code as text, e.g. 12.
    val name = payload.optString("versionName", code.toString())
    return AppVersion(name, code, minimum, download.toString(), versionChanges(payload))
}

/**
 * Host composable with no layout of its own: it runs the background effects and shows at most one
 * dialog, and the version dialog wins over the due-habit dialog.
 */
@Composable
fun PlatformOverlays(store: AppStore) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("torvivo_platform", Context.MODE_PRIVATE) }
    // Whether the screen is at least RESUMED; every lifecycle event updates it through the
    // observer below.
    val resumed = remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Bumped on each ON_RESUME so effects keyed on it rerun when the user returns.
    val resumeCount = remember { mutableIntStateOf(0) }
    // Seeded from the payload checkVersion cached for this server and validated again; any parse
    // or validation failure starts as null. Keyed on the server, so switching servers reloads it.
    val version = remember(store.serverUrl) {
        mutableStateOf(runCatching {
            readVersion(JSONObject(prefs.getString("version:${store.serverUrl}", "")!!), store.serverUrl)
        }.getOrNull())
    }
    val checking = remember { mutableStateOf(false) }
    val versionError = remember { mutableStateOf<String?>(null) }
    // Held only for this composition, so a dismissed code is offered again once the composable is
    // recreated. It starts at 0, which no valid code matches because readVersion requires a code
    // above zero.
    val dismissedVersion = remember { mutableLongStateOf(0L) }
    val dueHabit = remember { mutableStateOf<Habit?>(null) }
    val currentUser = store.currentUser
    val onlineUserId = store.onlineUserId
    // Server plus online user id, or the local username when there is none. It scopes due-habit
    // dismissal keys and stops the notice poll when the account changes.
    val accountKey = "${store.serverUrl}:${onlineUserId ?: currentUser?.username.orEmpty()}"
    val packageInfo = remember {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
    // longVersionCode exists from API 28; older devices use the int versionCode.
    val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
    // Non-null only when the installed build is below the payload's minimum, e.g. installed 9 with
    // minimum 10; this makes the dialog non-dismissable.
    val forcedVersion = version.value?.takeIf { currentCode < it.minimum }
    // Whatever the user answers, alarms are re-synced.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ReminderScheduler.sync(context, store) }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            if (event == Lifecycle.Event.ON_RESUME) resumeCount.intValue++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Reruns when the account, habits, plan, daily counts or resume count change, keeping alarms,
    // the widget and team jobs in step with the store.
    LaunchedEffect(
        currentUser,
        accountKey,
        onlineUserId,
        store.habits,
        store.planRevision,
        store.dailyCounts,
        resumeCount.intValue
    ) {
        ReminderScheduler.sync(context, store)
        HabitWidget.refresh(context, store)
        TeamReminderJobs.sync(context, store.onlineUserId != null)
        // Ask for the notification permission once, and only when something would actually notify
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            resumed.value &&
            store.currentUser != null &&
            (
                store.onlineUserId != null ||
                    store.habits.any { habit -> !habit.archived && !habit.paused && habit.reminderTime.isNotBlank() }
                ) &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("notificationAsked", false)
        ) {
            // The flag is written before launching, so the request happens at most once even if
            // the user ignores or denies it.
            prefs.edit().putBoolean("notificationAsked", true).apply()
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    LaunchedEffect(resumed.value, resumeCount.intValue, store.serverUrl) {
        // Checks again on every resume and server change while the screen is resumed.
        if (resumed.value) checkVersion(store, prefs, checking, versionError, version)
    }

    // Restarts, clearing any shown habit, on resume or pause and on account change.
    LaunchedEffect(resumed.value, accountKey) {
        dueHabit.value = null
        if (!resumed.value || store.currentUser == null) return@LaunchedEffect
        while (true) {
            val now = LocalDateTime.now()
            // Searches only while no habit dialog is open, so one shows at a time; after a
            // dismissal, the next due habit appears within 30 seconds.
            if (dueHabit.value == null) {
                dueHabit.value = store.scheduledHabits(now.toLocalDate()).firstOrNull { habit ->
                    val time = runCatching { LocalTime.parse(habit.reminderTime) }.getOrNull()
                        ?: return@firstOrNull false
                    // Due means the reminder time has passed today, the habit is not completed for
                    // today's date, and it was not dismissed today for this account. Example: a
                    // 20:00 reminder shows at the 20:00:10 check but not at 19:59.
                    !habit.archived && !habit.paused && !now.toLocalTime().isBefore(time) &&
                        !store.isCompleted(habit.id, now.toLocalDate().toString()) &&
                        !prefs.getBoolean("due:$accountKey:${now.toLocalDate()}:${habit.id}", false)
                }
            }
            delay(30_000)
        }
    }

    // Polls only while resumed with an online user; the keys restart it when the user or server
    // changes.
    LaunchedEffect(resumed.value, onlineUserId, store.serverUrl) {
        if (!resumed.value || store.onlineUserId == null) return@LaunchedEffect
        // A failed refresh (offline, signed out elsewhere) keeps the last notices until the next poll.
        try { store.refreshNotifications() } catch (error: ApiException) { }
        while (true) {
            // Stop polling once the signed-in account has changed
            val activeAccount = "${store.serverUrl}:${store.onlineUserId}"
            // onlineUserId is non-null here, so this string equals accountKey for as long as the
            // same user stays online.
            if (activeAccount != accountKey) break
            // Only unread notices are passed on; notifyTeamOnce's persisted marker keeps repeat
            // polls and restarts from posting them again.
            store.notifications
                .filter { item -> !item.read }
                .forEach { item ->
                    val marker = ReminderScheduler.teamNotificationMarker(
                        store.serverUrl,
                        store.onlineUserId.orEmpty(),
                        item.id
                    )
                    ReminderScheduler.notifyTeamOnce(context, marker, item.title, item.body)
                }
            delay(60_000)
            try { store.refreshNotifications() } catch (error: ApiException) { }
        }
    }

    // Shown when forced, or when a newer code exists and this composition has not dismissed that
    // code.
    if (version.value != null && (forcedVersion != null ||
            (currentCode < version.value!!.code && dismissedVersion.longValue != version.value!!.code))
    ) {
        val targetVersion = version.value!!
        // A forced dialog ignores dismiss requests and back or outside taps and has no later
        // button, leaving only download and re-check.
        AlertDialog(
            onDismissRequest = {
                if (forcedVersion == null) dismissedVersion.longValue = targetVersion.code
            },
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            title = {
                Text(
                    if (forcedVersion == null) "小步 ${targetVersion.name} 来了" else "更新后继续小步"
                )
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        if (forcedVersion == null) "这次更新，为你的坚持添了一点新变化。" else "当前版本已停止支持。请下载新版本，完成安装后继续使用。"
                    )
                    targetVersion.changes.forEach { change -> Text("• $change") }
                    versionError.value?.let { message -> Text(message, color = MaterialTheme.colorScheme.error) }
                    if (checking.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // Opens the download URL that readVersion checked; if no app can open it,
                        // an inline error shows instead of a crash.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetVersion.download)))
                    }.onFailure {
                        versionError.value = "无法打开浏览器，请稍后重试"
                    }
                }) { Text("立即下载") }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    if (forcedVersion == null) {
                        TextButton(onClick = { dismissedVersion.longValue = targetVersion.code }) { Text("以后再说") }
                    }
                    // Disabled while a check runs; a new result updates the dialog in place, and
                    // can turn it forced or hide it.
                    TextButton(
                        enabled = !checking.value,
                        onClick = {
                            scope.launch { checkVersion(store, prefs, checking, versionError, version) }
                        }
                    ) { Text("重新检查") }
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = forcedVersion == null,
                dismissOnClickOutside = forcedVersion == null
            )
        )
    } else if (resumed.value && store.currentUser != null && dueHabit.value != null) {
        val habit = requireNotNull(dueHabit.value)
        // All three ways out record the same per-day dismissal, so this habit does not come back
        // today for this account.
        AlertDialog(
            onDismissRequest = { dismissDueHabit(prefs, accountKey, habit, dueHabit) },
            icon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
            title = { Text("到你的「${habit.title}」时间啦") },
            text = { Text(habit.subtitle.ifBlank { "慢慢来，留一点时间给自己。" }) },
            confirmButton = {
                TextButton(onClick = { dismissDueHabit(prefs, accountKey, habit, dueHabit) }) {
                    Text("知道了")
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissDueHabit(prefs, accountKey, habit, dueHabit) }) {
                    Text("稍后")
                }
            }
        )
    }
}

/**
 * Writes the dismissal key with today's date in the same format the due-habit loop reads, then
 * closes the dialog.
 */
private fun dismissDueHabit(
    prefs: SharedPreferences,
    accountKey: String,
    habit: Habit,
    dueHabit: MutableState<Habit?>
) {
    val today = LocalDate.now()
    prefs.edit().putBoolean("due:$accountKey:$today:${habit.id}", true).apply()
    dueHabit.value = null
}

/**
 * Fetches and validates the server's version info, updates the dialog state and caches the raw
 * payload for the next launch.
 */
internal suspend fun checkVersion(
    store: AppStore,
    prefs: SharedPreferences,
    checking: MutableState<Boolean>,
    versionError: MutableState<String?>,
    version: MutableState<AppVersion?>
) {
    checking.value = true
    versionError.value = null
    // Captured before the request; the same value checks the download host and keys the cache.
    val activeServer = store.serverUrl
    try {
        // A response that is not a JSON object throws here and is handled like any other failure
        // below.
        val payload = ApiClient(activeServer).request("GET", "/app/version") as JSONObject
        val result = readVersion(payload, activeServer)
        // Drop the answer if the user switched servers while the request was running
        if (store.serverUrl == activeServer) {
            version.value = result
            // The raw payload is cached so the next start can seed the version state before any
            // network call.
            prefs.edit().putString("version:$activeServer", payload.toString()).apply()
        }
    } catch (error: Exception) {
        // Cancellation is rethrown, so a restarted effect or a left composition stops the check
        // instead of showing an error.
        if (error is CancellationException) throw error
        versionError.value = "暂时无法检查更新，请连接网络后重试"
    } finally {
        // Always cleared, so the progress bar and the re-check button recover after errors.
        checking.value = false
    }
}
