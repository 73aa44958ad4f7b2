/*
 * Drives the app from a JSON script instead of assertions. Each array entry becomes one
 * callFromDart, so replies print as DartExecutor.Reply values. The closing dump reads
 * Robolectric's shadow AlarmManager and NotificationManager, so it lists everything left armed or
 * shown.
 */
package com.seltetor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

/**
 * Not a test and not in the normal test run: starts the app in its host (see README). It launches
 * MainActivity under Robolectric and, as the Dart side would, sends the calls listed in the JSON
 * file named by -Dcalls (channel, method, arguments), printing each reply, then the alarms set and
 * the notifications shown.
 */
@RunWith(RobolectricTestRunner::class)
class HostLauncher {
    @Test
    fun run() {
        val dart = launchDart()
        // Without -Dcalls it reads sample-calls.json from the working directory; the file must
        // hold a JSON array of objects.
        val calls = JSONArray(File(System.getProperty("calls", "sample-calls.json")).readText())
        for (index in 0 until calls.length()) {
            val call = calls.getJSONObject(index)
            // An entry without an "arguments" object sends null as the arguments.
            val arguments = call.optJSONObject("arguments")?.let { json ->
                json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
            }
            val reply = dart.callFromDart(call.getString("channel"), call.getString("method"), arguments)
            println("${call.getString("channel")} ${call.getString("method")} -> $reply")
        }
        shadowOf(alarmManager).scheduledAlarms.forEach {
            println("alarm at ${Date(it.triggerAtTime)}: ${shadowOf(it.operation).savedIntent.action}")
        }
        shadowOf(notificationManager).allNotifications.forEach {
            println("notification on ${it.channelId}: ${it.title}")
        }
    }
}
