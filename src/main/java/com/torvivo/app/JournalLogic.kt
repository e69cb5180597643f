/*
 * Converts journal entries and drafts to and from org.json objects and builds migration-pending
 * entries for old notes. Readers require id and createdAt (and date for entries), throwing
 * JSONException when absent, while missing text, images and flags fall back to empty or false.
 */
package com.torvivo.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

fun JournalEntry.toJournalJson(): JSONObject = JSONObject()
    .put("id", id).put("date", date).put("createdAt", createdAt).put("text", text)
    .put("images", JSONArray(images)).put("legacy", legacy).put("pendingMigration", pendingMigration)

fun JournalDraft.toDraftJson(): JSONObject = JSONObject()
    .put("id", id).put("text", text).put("images", JSONArray(images))
    .put("createdAt", createdAt).put("submitted", submitted)

fun journalEntryFromJson(row: JSONObject) = JournalEntry(
    id = row.getString("id"),
    date = row.getString("date"),
    createdAt = row.getString("createdAt"),
    text = row.optString("text"),
    images = journalStrings(row.optJSONArray("images")),
    legacy = row.optBoolean("legacy"),
    pendingMigration = row.optBoolean("pendingMigration"),
)

fun journalDraftFromJson(row: JSONObject) = JournalDraft(
    id = row.getString("id"),
    text = row.optString("text"),
    images = journalStrings(row.optJSONArray("images")),
    createdAt = row.getString("createdAt"),
    submitted = row.optBoolean("submitted"),
)

/**
 * A null array yields an empty list; elements are read with optString.
 */
private fun journalStrings(array: JSONArray?) =
    array?.let { List(it.length()) { index -> it.optString(index) } }.orEmpty()

/**
 * Wraps an old note as a local journal entry awaiting migration.
 * Its deterministic identity makes retrying the migration idempotent.
 */
fun legacyJournal(date: String, text: String, images: List<String>): JournalEntry {
    // Hashing the JSON form of date, text and images, hex-encoded two digits per byte, gives equal
    // inputs the same id.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(JSONObject().put("date", date).put("text", text).put("images", JSONArray(images))
            .toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
    // createdAt is midnight of the given date at a fixed +08:00 offset.
    return JournalEntry("legacy-local:$digest", date, "${date}T00:00:00+08:00", text, images,
        legacy = true, pendingMigration = true)
}
