/*
 * Persists reminder requests as a single JSON array string in private SharedPreferences. save and
 * remove each load the whole list, drop any entry with the same itemId, reminderId and
 * occurrenceKey, and write the full list back, so saving replaces an entry instead of duplicating
 * it. Reading skips entries that fail validation, and any parsing exception makes loadAll return
 * an empty list. Writes go through apply, so they are committed asynchronously.
 */
package com.seltetor

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserActivityReminderStore {
    private const val PREFS = "user_activity_reminder_requests"
    private const val KEY_REQUESTS = "requests"

    fun save(context: Context, request: UserActivityReminderRequest) {
        // Replacing by key also moves the updated entry to the end of the list.
        val next = loadAll(context).filterNot { it.storeKey() == request.storeKey() } + request
        saveAll(context, next)
    }

    fun remove(context: Context, request: UserActivityReminderRequest) {
        val next = loadAll(context).filterNot { it.storeKey() == request.storeKey() }
        saveAll(context, next)
    }

    fun loadAll(context: Context): List<UserActivityReminderRequest> {
        val raw = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_REQUESTS, null)
            ?: return emptyList()
        // A corrupt stored string yields an empty list, so the next save overwrites it with only
        // the new entry.
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // optJSONObject gives null for non-object elements, which requestFromJson
                    // rejects, so each bad entry is dropped on its own without losing the rest.
                    requestFromJson(array.optJSONObject(index))?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveAll(
        context: Context,
        requests: List<UserActivityReminderRequest>,
    ) {
        val array = JSONArray()
        requests.forEach { request -> array.put(toJson(request)) }
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REQUESTS, array.toString())
            .apply()
    }

    private fun toJson(request: UserActivityReminderRequest): JSONObject {
        return JSONObject().apply {
            put("notificationId", request.notificationId)
            put("alarmRequestCode", request.alarmRequestCode)
            put("itemId", request.itemId)
            put("itemType", request.itemType)
            put("reminderId", request.reminderId)
            put("occurrenceKey", request.occurrenceKey)
            put("repeatType", request.repeatType)
            put("hour", request.hour)
            put("minute", request.minute)
            put("title", request.title)
            // org.json removes a key when put is given null, so an absent localDate or weekday is
            // simply not written; the nullable readers below turn a missing key back into null.
            put("localDate", request.localDate)
            put("weekday", request.weekday)
            put("actionMode", request.actionMode)
            put("soundType", request.soundType)
        }
    }

    private fun requestFromJson(json: JSONObject?): UserActivityReminderRequest? {
        if (json == null) return null
        val notificationId = json.optInt("notificationId", -1)
        val alarmRequestCode = json.optInt("alarmRequestCode", -1)
        // optString yields an empty string for a missing key, so trimming plus the isEmpty checks
        // below reject missing or blank identifiers.
        val itemId = json.optString("itemId").trim()
        val reminderId = json.optString("reminderId").trim()
        val occurrenceKey = json.optString("occurrenceKey").trim()
        val repeatType = json.optString("repeatType").trim()
        val title = json.optString("title")
        if (
            notificationId < 0 ||
            alarmRequestCode < 0 ||
            itemId.isEmpty() ||
            reminderId.isEmpty() ||
            occurrenceKey.isEmpty() ||
            repeatType.isEmpty() ||
            title.isEmpty()
        ) {
            return null
        }

        return UserActivityReminderRequest(
            notificationId = notificationId,
            alarmRequestCode = alarmRequestCode,
            itemId = itemId,
            itemType = json.optString("itemType", "practice"),
            reminderId = reminderId,
            occurrenceKey = occurrenceKey,
            repeatType = repeatType,
            hour = json.optInt("hour", 0).coerceIn(0, 23),
            minute = json.optInt("minute", 0).coerceIn(0, 59),
            title = title,
            localDate = json.optNullableString("localDate"),
            weekday = json.optNullableInt("weekday"),
            actionMode = json.optString("actionMode", "notifyOnly"),
            soundType = json.optString("soundType", "voice"),
        )
    }

    /**
     * Only these three fields decide identity for replacement and removal, e.g. two requests that
     * differ only in hour or notificationId share a key.
     */
    private fun UserActivityReminderRequest.storeKey(): String {
        return "$itemId|$reminderId|$occurrenceKey"
    }

    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // Blank strings read back as null rather than as empty values.
        return optString(key).trim().takeIf { it.isNotEmpty() }
    }

    private fun JSONObject.optNullableInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // Only positive values survive, so a stored weekday of 0 or below reads back as null.
        return optInt(key, 0).takeIf { it > 0 }
    }
}
