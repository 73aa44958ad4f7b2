/*
 * Answers Dart's "sync" call on the awareness-reminder channel by saving five settings, then
 * re-arming the alarm chain from them or cancelling it. Any other method answers notImplemented,
 * and an exception while saving or scheduling becomes an awareness_reminder_failed error.
 */
package com.seltetor

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 觉知提醒的设置通道：把设置写入 ReminderReceiver 读取的 reminder_config，并开始或停止闹钟链。
 */
object ReminderMethodChannel {
    const val CHANNEL = "seltetor/awareness_reminder"

    fun register(context: Context, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "sync") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                // Missing arguments fall back to the defaults ReminderReceiver reads with.
                val enabled = call.argument<Boolean>("enabled") ?: false
                // A wrongly typed argument, such as a string interval, fails its cast while the
                // edit is being built, so apply is never reached and no setting is saved. startMin
                // and endMin are minutes after midnight: 360 is 06:00 and 1320 is 22:00.
                context.getSharedPreferences(ReminderReceiver.PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", enabled)
                    .putInt("interval", call.argument<Int>("interval") ?: 30)
                    .putString("sound", call.argument<String>("sound") ?: "morning_zhong")
                    .putInt("startMin", call.argument<Int>("startMin") ?: (6 * 60))
                    .putInt("endMin", call.argument<Int>("endMin") ?: (22 * 60))
                    .apply()
                // apply puts the values in memory at once, so rescheduleFromPrefs already reads
                // the new settings.
                if (enabled) {
                    ReminderReceiver().rescheduleFromPrefs(context)
                } else {
                    // Disabling only cancels; the saved settings stay for the next sync.
                    ReminderAlarm.cancel(context)
                }
                result.success(true)
            } catch (error: Exception) {
                result.error("awareness_reminder_failed", error.message, null)
            }
        }
    }
}
