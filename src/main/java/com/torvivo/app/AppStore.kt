/*
 * Holds one account's habits, counts, rule snapshots, effort events, rewards, garden, plans, notes
 * and journal drafts as Compose snapshot state, persisted per account in SharedPreferences, and
 * routes every server call. Edits go through change() or commit(): change() re-snapshots today's
 * rules and logs any effort delta, and commit() recomputes totals, serializes the profile and
 * compares its canonical form with the last synced base to set syncPending. Cloud sync compares a
 * server revision number with the stored base and runs under one mutex. Requests need the saved
 * session and, except for the reconnect call, an onlineUserId.
 */
package com.torvivo.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used when no server URL is saved and when a blank one is entered.
 */
private const val DEFAULT_SERVER = "https://checkin.example"

/**
 * The app's records and its account. Everything the UI reads is snapshot state, replaced on change.
 * Records are kept per account ("local" while signed out) in the "torvivo_store" preferences; the
 * session stays where the background jobs read it ("torvivo_private_v1").
 */
class AppStore(private val context: Context) {
    /**
     * Holds the server URL, the "session" key and the "online_<key>" session JSON with serverUrl,
     * token, id and user.
     */
    private val secure = context.getSharedPreferences("torvivo_private_v1", Context.MODE_PRIVATE)
    /**
     * Every key here is suffixed with the account, so each account keeps its own profile,
     * reconcile date, journal entries and sync metadata.
     */
    private val data = context.getSharedPreferences("torvivo_store", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launched job from cancelling the others; Main.immediate keeps
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serializes checkCloudConflict and applyConflict, so baseRevision and the conflict fields are
     * never changed by two syncs at once.
     */
    private val syncLock = Mutex()
    /** The clock that decides "today". */
    internal var clock: Clock = Clock.systemDefaultZone()
    /**
     * Replacing clock moves "today" for reconcile, snapshots, penalties and plan checks alike.
     */
    private fun today(): LocalDate = LocalDate.now(clock)

    // Account and session
    var serverUrl by mutableStateOf(secure.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER); private set
    /**
     * Filled from the saved session even offline; onlineUserId stays null until the server accepts
     * the session.
     */
    var currentUser by mutableStateOf<User?>(null); private set
    var onlineUserId by mutableStateOf<String?>(null); private set
    var isCloudAccount by mutableStateOf(false); private set
    private var session: JSONObject? = null
    /**
     * "local" while signed out, else "serverUrl|userId"; it is the suffix of every key in data.
     */
    private var account = "local"

    // Records
    var habits by mutableStateOf<List<Habit>>(emptyList()); private set
    /**
     * Date to habit id to count; dates are ISO strings, so string order is date order.
     */
    var dailyCounts by mutableStateOf<Map<String, Map<String, Int>>>(emptyMap()); private set
    /**
     * Date to habit id to the rules frozen for that day; past days are judged by these, not by the
     * current habits.
     */
    private var days by mutableStateOf<Map<String, Map<String, DayHabit>>>(emptyMap())
    /**
     * Only these events are saved; effortEvents adds the derived penalty events on every
     * recompute.
     */
    private var storedEvents by mutableStateOf<List<EffortEvent>>(emptyList())
    var effortEvents by mutableStateOf<List<EffortEvent>>(emptyList()); private set
    var effortBalance by mutableStateOf(0); private set
    /**
     * Lifetime earned effort, the value garden growth and new plantings use instead of the
     * balance.
     */
    private var effortEarned by mutableStateOf(0)
    var rewards by mutableStateOf<List<Reward>>(emptyList()); private set
    var redemptions by mutableStateOf<List<Redemption>>(emptyList()); private set
    var gardenPlants by mutableStateOf<List<GardenPlant>>(emptyList()); private set
    var gardenResource by mutableStateOf(GardenResource()); private set
    val plantSpecies: List<PlantSpecies> get() = plantSpeciesCatalog
    var planChanges by mutableStateOf<List<PlanChange>>(emptyList()); private set
    /**
     * The highest revision among the plans, 0 when there are none.
     */
    val planRevision: Int get() = planChanges.maxOfOrNull { it.revision } ?: 0
    /**
     * Kept as read and written back unchanged.
     */
    private var analysisCoverage = JSONObject()
    var notes by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var noteImages by mutableStateOf<Map<String, List<String>>>(emptyMap()); private set
    var journalDrafts by mutableStateOf<List<JournalDraft>>(emptyList()); private set
    var journalEntries by mutableStateOf<List<JournalEntry>>(emptyList()); private set
    /**
     * The first date that gets a rule snapshot; earlier dates are skipped by reconcile and
     * penalties.
     */
    private var introduced = ""
    /**
     * The last date reconcile brought up to date; the next rollover fills from here.
     */
    private var reconciledOn = ""
    private var themeState by mutableStateOf("forest")
    private var reduceMotionState by mutableStateOf(false)
    var theme: String
        get() = themeState
        set(value) { themeState = migrateTheme(value); commit() }
    var reduceMotion: Boolean
        get() = reduceMotionState
        set(value) { reduceMotionState = value; commit() }

    // Cloud sync
    var syncPending by mutableStateOf(false); private set
    var syncConflict by mutableStateOf(false); private set
    var syncBusy by mutableStateOf(false); private set
    var syncError by mutableStateOf<String?>(null); private set
    var lastSyncedAt by mutableStateOf(""); private set
    var journalConflict by mutableStateOf(false); private set
    var journalError by mutableStateOf<String?>(null); private set
    /**
     * -1 means this account never synced; baseCanonical is the canonical profile at the last sync
     * and the reference for syncPending.
     */
    private var baseRevision = -1
    private var baseCanonical = ""
    /**
     * Held only during a conflict, with the cloud revision that a later upload must name.
     */
    private var remoteProfile: JSONObject? = null
    private var remoteRevision = 0
    /**
     * Insertion order lets loadIcon evict the oldest picture first.
     */
    private val imageCache = LinkedHashMap<String, ByteArray>()

    init {
        // The session key points to the stored session JSON; either may be missing.
        val saved = secure.getString("session", null)?.let { key -> secure.getString("online_$key", null) }
        val cached = saved?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A session is restored only if it was made against the current server URL and carries a
        // user.
        if (cached != null && cached.optString("serverUrl") == serverUrl && cached.optJSONObject("user") != null) {
            session = cached
            currentUser = runCatching { parseUser(cached.getJSONObject("user")) }.getOrNull()
            isCloudAccount = currentUser != null
            account = "$serverUrl|${cached.optString("id")}"
        }
        // Runs after the account is chosen, so the matching profile is read.
        load()
    }

    // ---- Persistence ------------------------------------------------------------------------

    private fun load() {
        val profile = data.getString("profile:$account", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A missing or unreadable profile starts empty with introduced set to today.
        applyProfile(profile ?: JSONObject().put("introduced", today().toString()))
        // Defaults to today so a first reconcile does not walk back through earlier dates.
        reconciledOn = data.getString("reconciled:$account", null) ?: today().toString()
        // Journal entries are kept apart from the profile, so profile sync never carries them.
        journalEntries = data.getString("journals:$account", null)?.let { text ->
            runCatching { JSONArray(text).objects().map(::journalEntryFromJson) }.getOrNull()
        }.orEmpty()
        val meta = data.getString("sync:$account", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // No metadata gives revision -1 and an empty base.
        baseRevision = meta?.optInt("revision", -1) ?: -1
        baseCanonical = meta?.optString("base").orEmpty()
        lastSyncedAt = meta?.optString("lastSyncedAt").orEmpty()
        // A conflict is not saved; it ends whenever records are loaded.
        syncConflict = false
        remoteProfile = null
        // Its commit compares against the stored base; with no metadata the base is empty, so the
        // next two steps make the fresh records count as synced.
        reconcile()
        // Records that never met the cloud count as changed only once they differ from this start.
        if (meta == null) baseCanonical = canonicalProfile(profileJson())
        // Saves the new base, so syncPending turns false.
        commit()
    }

    private fun applyProfile(profile: JSONObject) {
        // Habits, plans and drafts that fail to parse are dropped one by one; any section that is
        // missing becomes empty.
        habits = profile.optJSONArray("habits")?.objects()?.mapNotNull { runCatching { parseHabit(it) }.getOrNull() }.orEmpty()
        // Each count is read with optInt, so a value that is not a number counts as 0.
        dailyCounts = profile.optJSONObject("dailyCounts")?.let { all ->
            all.keys().asSequence().associateWith { date ->
                all.getJSONObject(date).let { day -> day.keys().asSequence().associateWith { day.optInt(it) } }
            }
        }.orEmpty()
        days = profile.optJSONObject("days")?.let { all ->
            all.keys().asSequence().associateWith { date ->
                all.getJSONObject(date).let { day -> day.keys().asSequence().associateWith { dayHabitFromJson(day.getJSONObject(it)) } }
            }
        }.orEmpty()
        storedEvents = profile.optJSONArray("effortEvents")?.objects()?.map {
            EffortEvent(it.getString("id"), it.getString("timestamp"), it.getString("date"), it.optString("title"), it.optInt("delta"), it.optInt("balance"), it.optString("kind"))
        }.orEmpty()
        rewards = profile.optJSONArray("rewards")?.objects()?.map {
            // A reward with no cost costs 50 and has the "gift" icon.
            Reward(it.getString("id"), it.getString("title"), it.optInt("cost", 50), it.optString("description"), it.optString("icon", "gift"))
        }.orEmpty()
        redemptions = profile.optJSONArray("redemptions")?.objects()?.map {
            Redemption(it.getString("id"), it.optString("rewardId"), it.optString("title"), it.optInt("cost"), it.optString("redeemedAt"))
        }.orEmpty()
        // Plants for which gardenPlantFromJson gives null are dropped.
        gardenPlants = profile.optJSONArray("gardenPlants")?.objects()?.mapNotNull { gardenPlantFromJson(it) }.orEmpty()
        planChanges = profile.optJSONArray("planChanges")?.objects()?.mapNotNull { runCatching { parsePlan(it) }.getOrNull() }.orEmpty()
        analysisCoverage = profile.optJSONObject("analysisCoverage") ?: JSONObject()
        notes = profile.optJSONObject("notes")?.let { all -> all.keys().asSequence().associateWith { all.optString(it) } }.orEmpty()
        noteImages = profile.optJSONObject("noteImages")?.let { all -> all.keys().asSequence().associateWith { all.optJSONArray(it).strings() } }.orEmpty()
        journalDrafts = profile.optJSONArray("pendingJournals")?.objects()?.mapNotNull { runCatching { journalDraftFromJson(it) }.getOrNull() }.orEmpty()
        themeState = migrateTheme(profile.optString("theme", "forest"))
        reduceMotionState = profile.optBoolean("reduceMotion")
        // A blank start date becomes today.
        introduced = profile.optString("introduced").ifBlank { today().toString() }
    }

    /**
     * The planRevision written here is not read back; it is always derived from planChanges, and
     * the drafts are stored under "pendingJournals".
     */
    private fun profileJson(): JSONObject = JSONObject()
        .put("version", 6)
        .put("introduced", introduced)
        .put("habits", JSONArray(habits.map(::habitJson)))
        .put("dailyCounts", JSONObject(dailyCounts.mapValues { JSONObject(it.value) }))
        .put("days", JSONObject(days.mapValues { day -> JSONObject(day.value.mapValues { it.value.toJson() }) }))
        .put("effortEvents", JSONArray(storedEvents.map {
            JSONObject().put("id", it.id).put("timestamp", it.timestamp).put("date", it.date).put("title", it.title)
                .put("delta", it.delta).put("balance", it.balance).put("kind", it.kind)
        }))
        .put("rewards", JSONArray(rewards.map {
            JSONObject().put("id", it.id).put("title", it.title).put("cost", it.cost).put("description", it.description).put("icon", it.icon)
        }))
        .put("redemptions", JSONArray(redemptions.map {
            JSONObject().put("id", it.id).put("rewardId", it.rewardId).put("title", it.title).put("cost", it.cost).put("redeemedAt", it.redeemedAt)
        }))
        .put("gardenPlants", JSONArray(gardenPlants.map { it.toGardenJson() }))
        .put("theme", themeState)
        .put("reduceMotion", reduceMotionState)
        .put("planRevision", planRevision)
        .put("planChanges", JSONArray(planChanges.map { it.toPlanJson() }))
        .put("analysisCoverage", analysisCoverage)
        .put("notes", JSONObject(notes))
        .put("noteImages", JSONObject(noteImages.mapValues { JSONArray(it.value) }))
        .put("pendingJournals", JSONArray(journalDrafts.map { it.toDraftJson() }))

    /** Recomputes what is derived from the records, saves them and marks them for upload. */
    private fun commit() {
        // Recomputes first so the saved profile reflects current totals.
        recompute()
        val profile = profileJson()
        // Undoing an edit makes the profile equal to the base again and clears syncPending,
        // without any upload.
        syncPending = canonicalProfile(profile) != baseCanonical
        // Written with apply(), which returns before the disk write finishes.
        data.edit()
            .putString("profile:$account", profile.toString())
            .putString("reconciled:$account", reconciledOn)
            .putString("journals:$account", JSONArray(journalEntries.map { it.toJournalJson() }).toString())
            .putString("sync:$account", JSONObject().put("revision", baseRevision).put("base", baseCanonical).put("lastSyncedAt", lastSyncedAt).toString())
            .apply()
    }

    private fun recompute() {
        val today = today().toString()
        // HabitLogic gets the summed cost of all redemptions along with the day rules and counts.
        val totals = HabitLogic.totals(days, dailyCounts, introduced, today, redemptions.sumOf { it.cost })
        effortBalance = totals.balance
        effortEarned = totals.earned
        // Missed-day deductions are derived from the day rules, so every device shows the same ones.
        val penalties = days.keys.filter { it in introduced..today && it < today && days[it].orEmpty().values.any { rule -> rule.penalty > 0 } }
            .sorted().flatMap { date ->
                HabitLogic.penalties(days, dailyCounts, date, LocalDate.parse(date).plusDays(1).toString()).map { rule ->
                    val at = LocalDate.parse(date).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().minusSeconds(1)
                    // The id is built from date and habit title, so every recompute produces the
                    // same ids instead of new ones.
                    EffortEvent("penalty:$date:${rule.title}", at.toString(), date, "未完成「${rule.title}」", -rule.penalty, effortBalance, "penalty")
                }
            }
        // Penalty events are rebuilt each time and never stored.
        effortEvents = storedEvents + penalties
    }

    /** Records a change; the effort it moved is logged as an event of the given kind. */
    private fun change(kind: String, title: String, block: () -> Unit) {
        // The balance before the edit, so the logged event carries exactly the edit's effect.
        val before = effortBalance
        block()
        // Today's rules are rewritten after the edit, so a changed target or a deleted habit
        // counts for today at once.
        days = days + (today().toString() to snapshot(today()))
        recompute()
        // Logged only when the balance moved; e.g. a check-in lifting it from 40 to 50 records
        // delta 10 and balance 50.
        if (effortBalance != before) {
            storedEvents = storedEvents + EffortEvent(date = today().toString(), title = title, delta = effortBalance - before, balance = effortBalance, kind = kind)
        }
        commit()
    }

    // ---- Habits and check-ins --------------------------------------------------------------

    private fun effectiveFor(habit: Habit, date: LocalDate): Habit {
        // A plan applies only if not cancelled, for this habit, newer than the habit's
        // planBaseRevision and in effect on the date; the highest revision wins.
        val plan = planChanges.filter {
            !it.cancelled && it.habitId == habit.id && it.revision > habit.planBaseRevision &&
                it.isEffective(date, today(), Instant.now(clock))
        }.maxByOrNull { it.revision } ?: return habit
        // A plan replaces only the target and the days.
        return habit.copy(target = plan.target, days = plan.days)
    }

    fun effectiveHabit(habit: Habit): Habit = effectiveFor(habit, today())

    /** A confirmed plan for this habit that has not taken effect yet. */
    fun pendingPlan(habit: Habit): PlanChange? = planChanges.filter {
        // The same filter as for effective plans, but for a plan not yet in effect today.
        !it.cancelled && it.habitId == habit.id && it.revision > habit.planBaseRevision &&
            !it.isEffective(today(), today(), Instant.now(clock))
    }.maxByOrNull { it.revision }

    private fun countBefore(id: String, date: String) =
        dailyCounts.filterKeys { it < date }.values.sumOf { it[id] ?: 0 }

    /** The rules of each live habit on a day, as they stand now. */
    private fun snapshot(date: LocalDate): Map<String, DayHabit> = habits.filter { it.deletedOn.isBlank() }.associate { stored ->
        val habit = effectiveFor(stored, date)
        val weekEnd = HabitLogic.weekEnd(date).toString()
        habit.id to DayHabit(
            habit.target, habit.reward, habit.penalty,
            HabitLogic.scheduled(habit, date, countBefore(habit.id, date.toString())),
            habit.title, habit.unit, habit.period, planRevision, habit.cycle,
            if (habit.cycle == "weekly" && habit.endDate.isNotBlank() && habit.endDate < weekEnd) habit.endDate else ""
        )
    }

    /**
     * A recorded rule wins; today or later falls back to a fresh snapshot, and an unrecorded past
     * day gives null.
     */
    private fun ruleFor(id: String, date: LocalDate): DayHabit? =
        days[date.toString()]?.get(id) ?: if (date >= today()) snapshot(date)[id] else null

    fun scheduledHabits(date: LocalDate = today()): List<Habit> = habits.filter { it.deletedOn.isBlank() }.filter { stored ->
        HabitLogic.scheduled(effectiveFor(stored, date), date, countBefore(stored.id, date.toString()))
    }.map { effectiveFor(it, date) }

    /** The habits that counted on a day, by the rules that day had; today and later by today's. */
    fun statisticalHabits(date: LocalDate): List<Habit> {
        // An unrecorded past day gives an empty list; today and later fall back to the scheduled
        // habits.
        val recorded = days[date.toString()] ?: return if (date >= today()) scheduledHabits(date) else emptyList()
        // Title, target, unit and cycle come from the day's rule; a habit no longer in the list is
        // skipped.
        return recorded.filterValues { it.scheduled }.mapNotNull { (id, rule) ->
            habits.firstOrNull { it.id == id }?.copy(title = rule.title, target = rule.target, unit = rule.unit, cycle = rule.cycle)
        }
    }

    fun progressCount(id: String, date: LocalDate = today()): Int =
        HabitLogic.progress(id, date.toString(), ruleFor(id, date), days, dailyCounts)

    fun targetFor(id: String, date: LocalDate = today()): Int =
        ruleFor(id, date)?.target ?: habits.firstOrNull { it.id == id }?.let { effectiveFor(it, date).target } ?: 1

    /**
     * The date must be an ISO date string, since it is parsed here.
     */
    fun isCompleted(id: String, date: String = today().toString()): Boolean =
        LocalDate.parse(date).let { progressCount(id, it) >= targetFor(id, it) }

    fun completionRate(date: LocalDate): Float = rate(scheduledHabits(date), date)

    fun statisticalCompletionRate(date: LocalDate): Float = rate(statisticalHabits(date), date)

    /**
     * Each habit's share is clamped to 0..1 and the target to at least 1; e.g. 3 of 2 and 0 of 4
     * average to 0.5, and an empty list gives 0.
     */
    private fun rate(list: List<Habit>, date: LocalDate): Float = if (list.isEmpty()) 0f else
        list.sumOf { (progressCount(it.id, date).toDouble() / targetFor(it.id, date).coerceAtLeast(1)).coerceIn(0.0, 1.0) }.toFloat() / list.size

    /** Today's count of a habit moves by delta (never below zero); the change is visible at once. */
    fun incrementHabit(id: String, delta: Int) {
        // Rolls the day over first, so today's rules exist before the count changes.
        reconcile()
        // Unknown or deleted habits are ignored.
        val habit = habits.firstOrNull { it.id == id && it.deletedOn.isBlank() } ?: return
        val today = today().toString()
        val counts = dailyCounts[today].orEmpty()
        val next = ((counts[id] ?: 0) + delta).coerceAtLeast(0)
        // Nothing is saved when the count stays the same, e.g. undo at 0.
        if (next == (counts[id] ?: 0)) return
        change(if (delta > 0) "increment" else "undo", habit.title) {
            dailyCounts = dailyCounts + (today to counts + (id to next))
        }
    }

    /** Day rollover: the days since the last visit keep the rules they had; missed targets settle. */
    fun reconcile() {
        val today = today()
        // An unreadable date is treated as today.
        val last = runCatching { LocalDate.parse(reconciledOn) }.getOrDefault(today)
        // Already reconciled and today's rules exist: only totals are recomputed and nothing is
        // saved.
        if (last >= today && days.containsKey(today.toString())) return recompute()
        var date = last
        while (date < today) {
            // Fills each missing day before today with the rules as they are now, skipping days
            // before introduced and days already recorded.
            if (date.toString() >= introduced && !days.containsKey(date.toString())) days = days + (date.toString() to snapshot(date))
            date = date.plusDays(1)
        }
        // Today's rules are always rewritten, so they follow the current habits.
        days = days + (today.toString() to snapshot(today))
        reconciledOn = today.toString()
        commit()
    }

    /** Adds or replaces a habit; a target or days set by hand take precedence over the plans confirmed so far. */
    fun saveHabit(habit: Habit) {
        reconcile()
        // Compared with the effective version, so a target that a plan has already set does not
        // count as a hand edit.
        val old = habits.firstOrNull { it.id == habit.id }?.let { effectiveFor(it, today()) }
        // A changed target or days set planBaseRevision to the current revision; e.g. after plan
        // revision 3 set target 5 and the user enters 8, revision 3 no longer applies and only
        // later plans can override.
        val saved = if (old != null && old.target == habit.target && old.days == habit.days) habit else habit.copy(planBaseRevision = planRevision)
        change("edit", habit.title) {
            // Replaces by id, or appends a new habit.
            habits = if (habits.any { it.id == habit.id }) habits.map { if (it.id == habit.id) saved else it } else habits + saved
        }
    }

    /** Today's points of the habit are withdrawn; its past days stay as they were. */
    fun deleteHabit(id: String) {
        reconcile()
        val habit = habits.firstOrNull { it.id == id } ?: return
        change("delete", habit.title) {
            // The habit stays in the list with its deletion date, so past days and statistics
            // still find it; change() then drops it from today's rules.
            habits = habits.map { if (it.id == id) it.copy(deletedOn = today().toString()) else it }
        }
    }

    // ---- Rewards ---------------------------------------------------------------------------

    fun saveReward(reward: Reward) {
        // Replaces by id or appends; no effort event is logged.
        rewards = if (rewards.any { it.id == reward.id }) rewards.map { if (it.id == reward.id) reward else it } else rewards + reward
        commit()
    }

    fun deleteReward(id: String) {
        rewards = rewards.filterNot { it.id == id }
        commit()
    }

    /** Null when redeemed, else why not. */
    fun redeemReward(id: String): String? {
        val reward = rewards.firstOrNull { it.id == id } ?: return "这份奖励已经不在了"
        // The message carries the missing amount, cost minus balance.
        if (effortBalance < reward.cost) return "努力值还差 ${reward.cost - effortBalance}，再坚持一下"
        // The redemption joins the cost sum given to HabitLogic, and any balance move is logged as
        // a "redeem" event.
        change("redeem", reward.title) { redemptions = redemptions + Redemption(rewardId = reward.id, title = reward.title, cost = reward.cost) }
        return null
    }

    // ---- Garden ----------------------------------------------------------------------------

    fun plantGrowth(plant: GardenPlant): PlantGrowth = GardenLogic.growth(plant, effortEarned, today())

    /** Plants a seed in the first free plot; null when planted, else why not. */
    fun plantSeed(speciesId: String): String? {
        GardenLogic.species(speciesId) ?: return "没有找到这颗种子"
        // Only unlocked plots count; none free gives the message and nothing is planted.
        val plot = GardenLogic.firstFreePlot(gardenPlants, gardenResource.unlockedPlots) ?: return "花田都种满了，先收集成熟的植物吧"
        gardenPlants = gardenPlants + GardenPlant(
            speciesId = speciesId, startEffort = GardenLogic.nextStart(gardenPlants, effortEarned),
            plantedAt = today().toString(), plot = plot
        )
        commit()
        return null
    }

    /** The server's view of the own garden. */
    fun acceptGardenResponse(plants: List<GardenPlant>, resource: GardenResource) {
        // The server's plants and resource replace the local ones wholesale.
        gardenPlants = plants
        gardenResource = resource
        commit()
    }

    // ---- Teams and notifications (TeamScreen) ----

    /** The user's teams as the server last sent them. */
    var teams by mutableStateOf<List<Team>>(emptyList()); private set
    /** "teamId:memberId:date" of the teammates this device reminded. */
    private var remindedMembers by mutableStateOf<Set<String>>(emptySet())

    private suspend fun teamRequest(method: String, path: String, body: JSONObject? = null): Team {
        // The reply must contain "team"; that team replaces the one with its id or is appended.
        val team = parseTeam((authenticatedRequest(method, path, body) as JSONObject).getJSONObject("team"))
        teams = if (teams.any { it.id == team.id }) teams.map { if (it.id == team.id) team else it } else teams + team
        return team
    }

    /**
     * Ids are URI-encoded so they stay one path segment.
     */
    private fun teamPath(teamId: String) = "/teams/${Uri.encode(teamId)}"

    /**
     * Name and description are trimmed; the cover is sent as given.
     */
    private fun teamBody(name: String, description: String, cover: String) =
        JSONObject().put("name", name.trim()).put("description", description.trim()).put("cover", cover)

    private fun teamGoalBody(
        title: String, description: String, target: Int, unit: String, cover: String, icon: String, color: Int,
        period: String, cycle: String, days: Set<Int>, startDate: String, endDate: String, totalGoal: Int,
        reward: Int, penalty: Int, reminderTime: String, paused: Boolean
    ) = JSONObject().put("title", title).put("description", description).put("target", target).put("unit", unit)
        .put("cover", cover).put("icon", icon).put("color", color).put("period", period).put("cycle", cycle)
        .put("days", JSONArray(days.sorted())).put("startDate", startDate).put("endDate", endDate).put("totalGoal", totalGoal)
        .put("reward", reward).put("penalty", penalty).put("reminderTime", reminderTime).put("paused", paused)

    suspend fun refreshTeams(): String {
        // A reply without "teams" clears the list.
        teams = (authenticatedRequest("GET", "/teams") as JSONObject).optJSONArray("teams")?.objects()?.map(::parseTeam).orEmpty()
        return "小队已更新"
    }

    suspend fun refreshTeam(teamId: String): String {
        teamRequest("GET", teamPath(teamId))
        return "小队已更新"
    }

    suspend fun joinTeam(code: String): String =
        "已加入「${teamRequest("POST", "/teams/join", JSONObject().put("code", code.trim())).name}」"

    suspend fun createTeam(name: String, description: String, cover: String): String =
        "小队「${teamRequest("POST", "/teams", teamBody(name, description, cover)).name}」已创建，把小队码分享给伙伴吧"

    suspend fun updateTeam(teamId: String, name: String, description: String, cover: String): String {
        teamRequest("PUT", teamPath(teamId), teamBody(name, description, cover))
        return "小队信息已保存"
    }

    suspend fun leaveTeam(teamId: String): String {
        authenticatedRequest("POST", "${teamPath(teamId)}/leave")
        // Removed locally only after the server accepted; a failure throws before this.
        teams = teams.filterNot { it.id == teamId }
        return "已离开小队"
    }

    suspend fun kickTeamMember(teamId: String, memberId: String): String {
        teamRequest("POST", "${teamPath(teamId)}/members/${Uri.encode(memberId)}/kick")
        return "这位伙伴已离开小队"
    }

    suspend fun transferTeam(teamId: String, memberId: String): String {
        teamRequest("POST", "${teamPath(teamId)}/transfer", JSONObject().put("memberId", memberId))
        return "队长已移交"
    }

    /** Whether this device reminded the teammate today. */
    fun remindedToday(teamId: String, memberId: String): Boolean = "$teamId:$memberId:${today()}" in remindedMembers

    suspend fun remindTeamMember(teamId: String, memberId: String): String {
        authenticatedRequest("POST", "${teamPath(teamId)}/members/${Uri.encode(memberId)}/remind")
        remindedMembers = remindedMembers + "$teamId:$memberId:${today()}"
        return "已轻轻提醒"
    }

    /** A captain's goal starts at once; a member's is a proposal ("pending") for the captain. */
    suspend fun createTeamGoal(
        teamId: String, title: String, description: String, target: Int, unit: String, cover: String, icon: String, color: Int,
        period: String, cycle: String, days: Set<Int>, startDate: String, endDate: String, totalGoal: Int,
        reward: Int, penalty: Int, reminderTime: String, paused: Boolean
    ): String {
        val body = teamGoalBody(title, description, target, unit, cover, icon, color, period, cycle, days, startDate, endDate, totalGoal, reward, penalty, reminderTime, paused)
        val team = teamRequest("POST", "${teamPath(teamId)}/goals", body)
        // The message depends on whether the signed-in user owns the team.
        return if (team.ownerId == onlineUserId) "目标已创建" else "提议已发送，等队长审核"
    }

    suspend fun updateTeamGoal(
        teamId: String, goalId: String, title: String, description: String, target: Int, unit: String, cover: String, icon: String, color: Int,
        period: String, cycle: String, days: Set<Int>, startDate: String, endDate: String, totalGoal: Int,
        reward: Int, penalty: Int, reminderTime: String, paused: Boolean
    ): String {
        val body = teamGoalBody(title, description, target, unit, cover, icon, color, period, cycle, days, startDate, endDate, totalGoal, reward, penalty, reminderTime, paused)
        teamRequest("PUT", "${teamPath(teamId)}/goals/${Uri.encode(goalId)}", body)
        return "目标已保存"
    }

    suspend fun reviewTeamGoal(teamId: String, goalId: String, approve: Boolean): String {
        teamRequest("POST", "${teamPath(teamId)}/goals/${Uri.encode(goalId)}/review", JSONObject().put("approve", approve))
        return if (approve) "提议已通过，大家可以一起打卡了" else "已婉拒这个提议"
    }

    suspend fun archiveTeamGoal(teamId: String, goalId: String): String {
        teamRequest("POST", "${teamPath(teamId)}/goals/${Uri.encode(goalId)}/archive")
        return "目标已归档"
    }

    suspend fun setTeamGoalProgress(teamId: String, goalId: String, value: Int): String {
        teamRequest("PUT", "${teamPath(teamId)}/goals/${Uri.encode(goalId)}/progress", JSONObject().put("value", value))
        return "进度已更新"
    }

    /** The user's notices (a teammate's reminder, a team goal completed), newest first. */
    var notifications by mutableStateOf<List<AppNotification>>(emptyList()); private set

    suspend fun refreshNotifications(): String {
        val rows = (authenticatedRequest("GET", "/notifications") as JSONObject).optJSONArray("notifications")?.objects().orEmpty()
        // Missing fields default to empty, false or type "reminder".
        notifications = rows.map {
            AppNotification(it.getString("id"), it.optString("text"), it.optString("createdAt"), it.optBoolean("read"),
                it.optString("teamId"), it.optString("type", "reminder"), it.optString("goalId"))
        }
        return "消息已更新"
    }

    suspend fun markNotificationRead(id: String): String {
        authenticatedRequest("POST", "/notifications/${Uri.encode(id)}/read")
        // Marked read locally only after the server accepted.
        notifications = notifications.map { if (it.id == id) it.copy(read = true) else it }
        return "已读"
    }

    // ---- Journal ---------------------------------------------------------------------------

    fun saveJournalDraft(id: String, text: String, images: List<String>) {
        val old = journalDrafts.firstOrNull { it.id == id }
        journalDrafts = when {
            // An empty draft is removed unless it was already submitted, so a pending upload is
            // not lost.
            text.isBlank() && images.isEmpty() && old?.submitted != true -> journalDrafts.filterNot { it.id == id }
            old != null -> journalDrafts.map { if (it.id == id) it.copy(text = text, images = images) else it }
            else -> journalDrafts + JournalDraft(id, text, images)
        }
        commit()
    }

    /** Saves an entry on the server; null when it is stored. The same id is never stored twice. */
    suspend fun appendJournal(id: String, text: String, images: List<String>): String? {
        // Signed out, the entry is only kept as a draft and the reason is returned.
        if (onlineUserId == null) {
            saveJournalDraft(id, text, images)
            return "登录后才能收好随记，这一条已留作本机草稿"
        }
        // Marked submitted and saved before the upload, so if the request fails the draft stays
        // for retryJournalSync.
        journalDrafts = journalDrafts.filterNot { it.id == id } + (journalDrafts.firstOrNull { it.id == id } ?: JournalDraft(id, text, images))
            .copy(text = text, images = images, submitted = true)
        commit()
        return try {
            val body = JSONObject().put("id", id).put("text", text).put("images", JSONArray(images)).put("date", today().toString())
            val entry = journalEntryFromJson((authenticatedRequest("POST", "/journals", body) as JSONObject).getJSONObject("entry"))
            // The server's copy replaces any entry with the same id.
            journalEntries = journalEntries.filterNot { it.id == entry.id } + entry
            journalDrafts = journalDrafts.filterNot { it.id == id }
            journalConflict = false
            journalError = null
            commit()
            null
        } catch (error: ApiException) {
            if (error.status == 409) journalConflict = true
            journalError = error.message
            error.message
        }
    }

    /** Uploads the drafts that were submitted and not confirmed. */
    fun retryJournalSync() {
        // Retries one at a time in the store's scope, over the drafts as they stood at launch.
        scope.launch { journalDrafts.filter { it.submitted }.forEach { appendJournal(it.id, it.text, it.images) } }
    }

    /** Reloads the entries from the server and moves old per-day notes into them. */
    suspend fun refreshJournals(): String? {
        if (onlineUserId == null) return "请先登录"
        return try {
            val remote = (authenticatedRequest("GET", "/journals") as JSONObject).optJSONArray("entries")
                ?.objects()?.map(::journalEntryFromJson).orEmpty()
            // The server's list replaces the local entries wholesale before the notes are moved.
            journalEntries = remote
            commit()
            migrateNotes()
            null
        } catch (error: ApiException) {
            journalError = error.message
            error.message
        }
    }

    private suspend fun migrateNotes() {
        // Each date with a note or pictures becomes one entry built by legacyJournal.
        val legacy = (notes.keys + noteImages.keys).sorted().map { date ->
            date to legacyJournal(date, notes[date].orEmpty(), noteImages[date].orEmpty())
        }
        // New entries appear locally first, unless one with the same id exists.
        journalEntries = journalEntries + legacy.map { it.second }.filter { entry -> journalEntries.none { it.id == entry.id } }
        // Each note is removed and saved only after its upload succeeds; a failure stops the loop,
        // reaches refreshJournals' catch and leaves the rest for the next refresh.
        legacy.forEach { (date, entry) ->
            val body = entry.toJournalJson().put("pendingMigration", false)
            val stored = journalEntryFromJson((authenticatedRequest("POST", "/journals", body) as JSONObject).getJSONObject("entry"))
            journalEntries = journalEntries.map { if (it.id == stored.id) stored else it }
            notes = notes - date
            noteImages = noteImages - date
            commit()
        }
    }

    // ---- Images ----------------------------------------------------------------------------

    /** Stores a picture on the server; the answer is the "cos:" reference that is kept instead. */
    suspend fun uploadIcon(bytes: ByteArray, mime: String, purpose: String): String {
        if (onlineUserId == null) throw ApiException("登录后才能上传图片")
        // The picture is sent as Base64 without line breaks.
        val body = JSONObject().put("purpose", purpose).put("mime", mime).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        return (authenticatedRequest("POST", "/images", body) as JSONObject).getString("ref")
    }

    suspend fun loadIcon(ref: String): ByteArray {
        // A cached picture is returned without a request.
        synchronized(imageCache) { imageCache[ref] }?.let { return it }
        // The "cos:" prefix is dropped for the path; the cache keeps the full reference.
        val response = authenticatedRequest("GET", "/images/${ref.removePrefix("cos:")}") as JSONObject
        val bytes = Base64.decode(response.getString("data"), Base64.DEFAULT)
        synchronized(imageCache) {
            imageCache[ref] = bytes
            // Evicts the oldest entry, so at most 60 pictures stay cached; the lock guards against
            // concurrent loads.
            if (imageCache.size > 60) imageCache.remove(imageCache.keys.first())
        }
        return bytes
    }

    // ---- Account ---------------------------------------------------------------------------

    fun updateServerUrl(url: String) {
        // Trimmed and stripped of trailing slashes; blank gives the default; the current session
        // is not touched.
        serverUrl = url.trim().trimEnd('/').ifBlank { DEFAULT_SERVER }
        secure.edit().putString("server_url", serverUrl).apply()
    }

    /** Signs in, or registers first; null on success, else the reason. */
    suspend fun signIn(username: String, password: String, register: Boolean): String? {
        if (username.isBlank() || password.isBlank()) return "请填写用户名和密码"
        // Captured, so the session is stored with the server the request used.
        val server = serverUrl
        return try {
            val body = JSONObject().put("username", username.trim()).put("password", password)
            // No token is sent; the reply must contain "token" and "user".
            val response = ApiClient(server).request("POST", if (register) "/auth/register" else "/auth/login", body) as JSONObject
            val user = response.getJSONObject("user")
            val saved = JSONObject().put("serverUrl", server).put("token", response.getString("token"))
                .put("id", user.getString("id")).put("user", user)
            val key = "$server|${user.getString("id")}"
            // The session is stored before switching, so a restart restores it.
            secure.edit().putString("session", key).putString("online_$key", saved.toString()).apply()
            // Taken before switchAccount loads the account's own records and replaces them.
            val local = profileJson().takeIf { hasRecords() }
            // True when this account never synced on this device.
            val firstTime = data.getString("sync:$key", null) == null
            switchAccount(key, saved)
            // A first sign-in on this device starts from the records kept here; they reach the cloud
            // only if the cloud has none, or if the user chooses them over the cloud's.
            if (firstTime && local != null) {
                // The device's records replace the account's start while the base stays that
                // start, so they count as changed; the sync then uploads them to an empty cloud or
                // raises a conflict.
                applyProfile(local)
                commit()
            }
            // Set after switchAccount, which clears it.
            onlineUserId = user.getString("id")
            // Failures of the sync and the settings refresh are recorded but do not fail the
            // sign-in.
            syncCloud()
            refreshAiSettings()
            null
        } catch (error: ApiException) {
            error.message
        }
    }

    /**
     * Only these lists count as records worth carrying into a new account.
     */
    private fun hasRecords() = habits.isNotEmpty() || dailyCounts.isNotEmpty() || rewards.isNotEmpty() ||
        redemptions.isNotEmpty() || gardenPlants.isNotEmpty() || notes.isNotEmpty() || journalDrafts.isNotEmpty()

    /**
     * Clears every online state, then loads the records of the new account; null saved means the
     * "local" account.
     */
    private fun switchAccount(key: String, saved: JSONObject?) {
        session = saved
        account = if (saved == null) "local" else key
        currentUser = saved?.optJSONObject("user")?.let { runCatching { parseUser(it) }.getOrNull() }
        isCloudAccount = currentUser != null
        onlineUserId = null
        syncError = null
        journalError = null
        journalConflict = false
        teams = emptyList()
        notifications = emptyList()
        gardenResource = GardenResource()
        aiSettings = AiSettings()
        aiDaily = null
        aiWeekly = null
        load()
    }

    /** Restores the saved session with the server; sets onlineUserId when the server accepts it. */
    suspend fun reconnectSavedSession() {
        val saved = session ?: return
        try {
            // force skips the onlineUserId check, which is still null while reconnecting.
            val user = (authenticatedRequest("GET", "/me", null, force = true) as JSONObject).getJSONObject("user")
            // If a sign-out or sign-in replaced the session during the request, its answer is
            // dropped.
            if (session !== saved) return
            currentUser = parseUser(user)
            onlineUserId = user.getString("id")
            syncError = null
            // In the store's own scope: the caller's coroutine may end once the session is back.
            scope.launch { refreshAiSettings() }
        } catch (error: ApiException) {
            // The session is kept; 401 gets its own message.
            syncError = if (error.status == 401) "登录连接需要更新，请重新登录" else error.message
        }
    }

    fun signOut() {
        // Removes both the session key and the session it points to.
        secure.getString("session", null)?.let { key -> secure.edit().remove("session").remove("online_$key").apply() }
        switchAccount("local", null)
    }

    /** A request with the signed-in token. */
    suspend fun authenticatedRequest(method: String, path: String, body: JSONObject? = null): Any =
        authenticatedRequest(method, path, body, force = false)

    private suspend fun authenticatedRequest(method: String, path: String, body: JSONObject?, force: Boolean): Any {
        val saved = session
        // Without a session nothing is sent; unless forced, the server must also have accepted the
        // session.
        if (saved == null || (!force && onlineUserId == null)) throw ApiException("请先登录")
        // Uses the server and token saved with the session, not the current server URL.
        return ApiClient(saved.getString("serverUrl"), saved.getString("token")).request(method, path, body)
    }

    // ---- Cloud sync ------------------------------------------------------------------------

    /** Uploads local changes or takes the cloud's; null when done, else the reason. */
    suspend fun syncCloud(): String? = checkCloudConflict(true).exceptionOrNull()?.let { it.message ?: "同步时遇到一点问题，请稍后再试" }

    /** Compares with the cloud; true when something changed (records taken, uploaded, or a conflict). */
    suspend fun checkCloudConflict(force: Boolean): Result<Boolean> {
        if (onlineUserId == null) return Result.failure(ApiException("请先登录"))
        // Unforced with nothing pending: no request.
        if (!force && !syncPending) return Result.success(false)
        return syncLock.withLock {
            syncBusy = true
            try {
                val remote = authenticatedRequest("GET", "/profile") as JSONObject
                val revision = remote.optInt("revision")
                val profile = remote.optJSONObject("profile")
                val changed = when {
                    // During a conflict only the held cloud copy is refreshed.
                    syncConflict -> { remoteProfile = profile; remoteRevision = revision; false }
                    // The cloud is unchanged since the base, or empty: pending changes are
                    // uploaded; e.g. base 4 and remote 4 with edits sends baseRevision 4.
                    revision == baseRevision || profile == null -> syncPending.also { if (it) push(revision) }
                    // The cloud moved and nothing changed here: the cloud's records are taken.
                    !syncPending -> { adopt(profile, revision); true }
                    // Both sides moved to the same records: only the base is updated.
                    canonicalProfile(profile) == canonicalProfile(profileJson()) -> { settle(revision, profile); false }
                    else -> { remoteProfile = profile; remoteRevision = revision; syncConflict = true; true }
                }
                // Stamped for conflicts too, and committed so the new base is saved.
                lastSyncedAt = Instant.now().toString()
                syncError = null
                commit()
                Result.success(changed)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure, including a malformed reply, becomes syncError and a failed
                // Result.
                syncError = error.message ?: "同步时遇到一点问题，请稍后再试"
                Result.failure(error)
            } finally {
                syncBusy = false
            }
        }
    }

    private suspend fun push(revision: Int) {
        val profile = profileJson()
        // Names the revision the cloud was at; the returned revision and the uploaded profile
        // become the new base.
        val answer = authenticatedRequest("PUT", "/profile", JSONObject().put("baseRevision", revision).put("profile", profile)) as JSONObject
        settle(answer.getInt("revision"), profile)
    }

    private fun settle(revision: Int, profile: JSONObject) {
        baseRevision = revision
        baseCanonical = canonicalProfile(profile)
    }

    private fun adopt(profile: JSONObject, revision: Int) {
        applyProfile(profile)
        settle(revision, profile)
        // Starts the rollover from the latest day in the cloud's records, so reconcile fills the
        // days since then and saves.
        reconciledOn = days.keys.maxOrNull() ?: today().toString()
        reconcile()
    }

    /** Ends a conflict: the cloud's records, or this device's uploaded over the cloud's. */
    suspend fun applyConflict(useCloud: Boolean, upload: Boolean) {
        val cloud = remoteProfile
        // Without a held conflict this throws IllegalStateException.
        check(syncConflict && cloud != null) { "没有改动记录" }
        syncLock.withLock {
            syncBusy = true
            try {
                // useCloud takes the cloud's records; upload then sends the current ones against
                // the cloud's revision, and both may be set.
                if (useCloud) adopt(cloud, remoteRevision)
                if (upload) push(remoteRevision)
                syncConflict = false
                remoteProfile = null
                lastSyncedAt = Instant.now().toString()
                // A failure before this propagates and leaves the conflict open.
                commit()
            } finally {
                syncBusy = false
            }
        }
    }

    /** During a conflict: the cloud's records (true) or this device's (false). */
    fun conflictSnapshot(cloud: Boolean): JSONObject? = if (cloud) remoteProfile else profileJson()

    /**
     * Indented by two spaces for reading.
     */
    fun exportStateJson(): String = profileJson().toString(2)

    /** Both sides of a conflict, for keeping a copy before choosing. */
    fun syncConflictExport(): JSONObject = JSONObject()
        .put("exportedAt", Instant.now().toString())
        .put("local", profileJson())
        .put("cloud", remoteProfile ?: JSONObject.NULL)

    /** Shares today's progress with the user's teams; null when done, else the reason. */
    suspend fun syncTodayProgress(): String? {
        if (onlineUserId == null) return "请先登录"
        val today = today()
        val list = scheduledHabits(today)
        val body = JSONObject().put("date", today.toString())
            .put("completed", list.count { isCompleted(it.id) }).put("total", list.size)
            .put("tasks", JSONArray(list.map {
                JSONObject().put("title", it.title).put("current", progressCount(it.id)).put("target", targetFor(it.id)).put("unit", it.unit)
            }))
        return try {
            authenticatedRequest("POST", "/progress/today", body)
            null
        } catch (error: ApiException) {
            error.message
        }
    }

    // ---- Insights (InsightScreens) ----

    var aiSettings by mutableStateOf(AiSettings()); private set
    /** The latest daily and weekly reviews, as loadInsight last read them. */
    var aiDaily by mutableStateOf<JSONObject?>(null); private set
    var aiWeekly by mutableStateOf<JSONObject?>(null); private set

    /** A review: the one with this id, the one ending on this date, or else the latest of its kind. */
    suspend fun loadInsight(kind: String, id: String? = null, date: String? = null): JSONObject? {
        // Only the id is URI-encoded; the date is sent as given.
        val query = listOfNotNull(id?.let { "id=${Uri.encode(it)}" }, date?.let { "date=$it" }).joinToString("&")
        // Only a request by kind alone counts as the latest review.
        return takeInsight(kind, "/ai/insights/$kind?$query", id == null && date == null)
    }

    /** Makes the latest review again when forced and hands its observations on one by one. */
    suspend fun streamInsight(kind: String, force: Boolean, onChunk: (String) -> Unit) {
        // The whole review arrives first; its observations are then handed over one at a time.
        val review = takeInsight(kind, "/ai/insights/$kind?force=$force", true)
        jsonRows(review?.optJSONObject("narrative")?.optJSONArray("observations")).forEach { onChunk(it.optString("text")) }
    }

    private suspend fun takeInsight(kind: String, path: String, latest: Boolean): JSONObject? {
        val response = authenticatedRequest("GET", path) as JSONObject
        // Every insight reply also carries the settings, which replace the current ones.
        aiSettings = parseAiSettings(response)
        val review = response.optJSONObject("review")
        if (latest) {
            // Any kind other than "weekly" is stored as the daily review.
            if (kind == "weekly") aiWeekly = review else aiDaily = review
        }
        return review
    }

    suspend fun insightHistory(): JSONObject = authenticatedRequest("GET", "/ai/history") as JSONObject

    /** Accepts a suggestion (its plan is confirmed), or declines it for now (later) or for good. */
    suspend fun decideInsightSuggestion(id: String, accept: Boolean, later: Boolean) = takePlans(
        authenticatedRequest("POST", "/ai/suggestions/${Uri.encode(id)}/decision", JSONObject().put("accept", accept).put("later", later))
    )

    /** Cancels the confirmed plan of a suggestion before it takes effect. */
    suspend fun dismissInsightSuggestion(id: String) = takePlans(authenticatedRequest("POST", "/ai/suggestions/${Uri.encode(id)}/cancel"))

    /** The server's confirmed and cancelled plans join the records, and sync with them. */
    private fun takePlans(response: Any) {
        val rows = jsonRows((response as JSONObject).optJSONArray("plans")).map(::parsePlan)
        // Plans with a returned id are replaced and new ones appended; the commit marks them for
        // upload.
        planChanges = planChanges.filter { old -> rows.none { it.id == old.id } } + rows
        commit()
    }

    /** Null when saved, else the failure. */
    suspend fun saveAiSettings(body: JSONObject): ApiException? = try {
        // The failure is returned whole, status included.
        aiSettings = parseAiSettings(authenticatedRequest("PUT", "/ai/settings", body) as JSONObject)
        null
    } catch (error: ApiException) {
        error
    }

    suspend fun refreshAiSettings(): String? = try {
        aiSettings = parseAiSettings(authenticatedRequest("GET", "/ai/settings") as JSONObject)
        null
    } catch (error: ApiException) {
        error.message
    }

    /** A line of encouragement made from the user's own records. */
    suspend fun getMotivation(kind: String): String = try {
        (authenticatedRequest("GET", "/motivation?kind=$kind") as JSONObject).optString("text").ifBlank { null }
    } catch (error: ApiException) {
        // A blank text or an ApiException gives the fixed line; other exceptions propagate.
        null
    } ?: "每一页日常，都值得被好好收藏。"
}
