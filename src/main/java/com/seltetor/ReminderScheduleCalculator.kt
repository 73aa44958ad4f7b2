/*
 * Computes the next interval reminder time from the current time, an interval and a daily window,
 * all in minutes of the day. Times before the window start move to today's start. Times inside the
 * window step forward by the interval, and everything else moves to tomorrow's start.
 */
package com.seltetor

import java.util.Calendar
import java.util.TimeZone

/**
 * 计算下一次提醒触发时间（纯时间计算，无 Android/Context 依赖）。
 *
 * - [nowMs]、[startMin]、[endMin]、[intervalMinutes] 均在 [timeZone]（默认本地）下计算。
 */
object ReminderScheduleCalculator {

    fun nextFireTimeMillis(
        nowMs: Long,
        intervalMinutes: Int,
        startMin: Int,
        endMin: Int,
        timeZone: TimeZone = TimeZone.getDefault()
    ): Long {
        val cal = Calendar.getInstance(timeZone)
        cal.timeInMillis = nowMs

        // Only hours and minutes count here, so 10:07:59 gives nowMin 607.
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // 当前时间早于 startMin → 今天 startMin 起第一次
        if (nowMin < startMin) {
            return atMinuteOfDay(cal, startMin)
        }

        // An interval of zero or less is treated as 1 minute.
        val candidateMin = nowMin + intervalMinutes.coerceAtLeast(1)
        // A candidate exactly at endMin is still allowed. Example: 21:45 with a 30-minute interval
        // gives 1335 > 1320, so the reminder goes to 06:00 tomorrow.
        if (nowMin < endMin && candidateMin <= endMin) {
            // It adds milliseconds to nowMs, so the seconds are kept. 10:07:30 plus 30 minutes
            // fires at 10:37:30, not on a whole minute.
            return nowMs + intervalMinutes.coerceAtLeast(1) * 60_000L
        }

        // 否则落到 明天 startMin
        cal.add(Calendar.DAY_OF_MONTH, 1)
        return atMinuteOfDay(cal, startMin)
    }

    /** 将 calendar 定位到当天第 [minuteOfDay] 分钟的整分（秒、毫秒清零）。 */
    private fun atMinuteOfDay(cal: Calendar, minuteOfDay: Int): Long {
        // Window boundaries come out as whole minutes, for example startMin 360 gives
        // 06:00:00.000.
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        cal.set(Calendar.MINUTE, minuteOfDay % 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
