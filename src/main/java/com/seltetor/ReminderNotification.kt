/*
 * Posts awareness reminder notifications with one channel per built-in sound, so each plays its
 * own raw resource. Channel IDs include a version string because a channel's sound cannot be
 * changed after creation; changing the version creates fresh channels, and unversioned channels
 * are deleted. showReminder makes sure the channels exist before posting under a fixed
 * notification ID.
 */
package com.seltetor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri

import androidx.core.app.NotificationCompat

/**
 * 负责把提醒以通知的形式显示到锁屏/横幅。
 * 每种铃声对应独立渠道。
 */
object ReminderNotification {

    // 通知渠道版本号，拼入渠道 ID；修改后会创建新渠道。
    private const val CHANNEL_VERSION = "v3"

    // 内置铃声列表，每个对应一个通知渠道；缺少 raw 资源的由 ensureChannel 跳过。
    private val BUILT_IN_SOUNDS = listOf(
        "morning_ruo", "morning_zhong", "morning_qiang",
        "acroos_ruo", "acroos_zhong", "acroos_qiang",
        "longbo_ruo", "longbo_zhong", "longbo_qiang",
        "longbo_thai_short", "longbo_thai_medium", "longbo_thai_long"
    )

    private fun legacyChannelIdFor(sound: String): String = "awareness_$sound"

    /**
     * Example: "morning_ruo" becomes "awareness_v3_morning_ruo".
     */
    fun channelIdFor(sound: String): String = "awareness_${CHANNEL_VERSION}_$sound"

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        BUILT_IN_SOUNDS.forEach { ensureChannel(ctx, nm, it) }
    }

    /**
     * Order: skip sounds with no raw resource, delete the unversioned channel, return if the
     * versioned one exists, otherwise create it.
     */
    private fun ensureChannel(ctx: Context, nm: NotificationManager, sound: String) {
        val resId = ctx.resources.getIdentifier(sound, "raw", ctx.packageName)
        if (resId == 0) return // raw 资源不存在时不创建渠道
        // 删除无版本号的旧渠道
        nm.getNotificationChannel(legacyChannelIdFor(sound))?.let { nm.deleteNotificationChannel(it.id) }
        val channelId = channelIdFor(sound)
        if (nm.getNotificationChannel(channelId) != null) return
        // Points the channel sound at the raw resource named after the sound.
        val uri = Uri.parse("android.resource://${ctx.packageName}/raw/$sound")
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // IMPORTANCE_DEFAULT：有提示音，但不 heads-up 弹起
        val ch = NotificationChannel(
            channelId,
            "觉知提醒·$sound",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            setSound(uri, attributes)
            enableVibration(true)
            // 锁屏可见：允许内容显示在锁屏上
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    /** 用对应渠道显示一条觉知提醒通知 */
    fun showReminder(ctx: Context, sound: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ensures the requested sound's channel first, which also covers sound names outside the
        // built-in list that have a raw resource.
        ensureChannel(ctx, nm, sound)
        // 每次都确保所有内置渠道存在（幂等）
        createChannels(ctx)
        // 点击通知：回到 App
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: ctx.packageManager.getLaunchIntentForPackage("com.seltetor")
            ?: Intent(ctx, MainActivity::class.java)
        val pi = PendingIntent.getActivity(
            ctx, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val iconId = ctx.resources.getIdentifier("notification_icon", "mipmap", ctx.packageName)
        // 大图标：notification_large 资源存在时使用
        val bannerId = ctx.resources.getIdentifier("notification_large", "drawable", ctx.packageName)
        // largeIcon stays null when the drawable is absent, and the builder accepts null.
        val largeIcon = if (bannerId != 0) BitmapFactory.decodeResource(ctx.resources, bannerId) else null

        val notif = NotificationCompat.Builder(ctx, channelIdFor(sound))
            .setSmallIcon(if (iconId != 0) iconId else android.R.drawable.ic_dialog_info)
            .setLargeIcon(largeIcon)
            .setContentTitle("觉知提醒")
            .setContentText("轻轻唤你一声 —— 回到当下")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // 锁屏上显示完整内容
            .build()

        // A fixed ID, so a new reminder replaces any earlier one still shown; auto-cancel removes
        // it on tap.
        nm.notify(98765, notif)
    }
}
