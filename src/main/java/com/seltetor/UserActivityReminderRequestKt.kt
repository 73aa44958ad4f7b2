@file:JvmName("UserActivityReminderRequestKt")

package com.seltetor

import io.flutter.plugin.common.MethodCall

/**
 * Whitespace-only values count as missing, and the message names the key.
 */
internal fun MethodCall.requiredString(key: String): String {
    return argument<String>(key)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Missing or invalid argument: $key")
}

internal fun MethodCall.requiredInt(key: String): Int {
    return argument<Int>(key)
        ?: throw IllegalArgumentException("Missing or invalid argument: $key")
}
