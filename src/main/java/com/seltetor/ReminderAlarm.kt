/*
 * Schedules or cancels one exact alarm-clock broadcast to ReminderReceiver that carries the sound
 * name and the planned fire time. The request code and action are fixed, so each schedule replaces
 * the previously pending reminder, and cancel removes it.
 */
package com.seltetor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 负责把提醒以闹钟的方式调度到系统。
 */
object ReminderAlarm {
    /**
     * A single request code means only one reminder alarm can be pending at a time.
     */
    private const val REQ = 98765
    private const val REQ_SHOW = 98766

    fun schedule(ctx: Context, timeMs: Long, sound: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, ReminderReceiver::class.java).apply {
            action = ReminderReceiver.ACTION_REMIND
            putExtra(ReminderReceiver.EXTRA_SOUND, sound)
            // 记录计划触发时间
            putExtra(ReminderReceiver.EXTRA_FIRE_TIME_MS, timeMs)
        }
        val pending = PendingIntent.getBroadcast(
            ctx, REQ, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Lets the system alarm-clock UI open the app; null if the package has no launch intent.
        val showPI = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(
                ctx, REQ_SHOW, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // setAlarmClock：以闹钟形式调度，息屏/闲置时也能触发。
        am.setAlarmClock(AlarmManager.AlarmClockInfo(timeMs, showPI), pending)
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Extras are not part of PendingIntent matching, so an intent without the sound and time
        // still matches the scheduled one.
        val intent = Intent(ctx, ReminderReceiver::class.java).apply {
            action = ReminderReceiver.ACTION_REMIND
        }
        val pending = PendingIntent.getBroadcast(
            ctx, REQ, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        am.cancel(pending)
    }
}
