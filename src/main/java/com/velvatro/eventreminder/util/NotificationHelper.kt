/*
 * Posts high-priority reminder notifications on a single channel and builds snooze buttons that
 * broadcast back to SnoozeReceiver. show recreates the channel on each call, applies the sound and
 * vibration choices, attaches any actions it is given and posts under the event id, so a later
 * post for the same event replaces the earlier one. buildSnoozeActions turns a comma-separated
 * list of minutes into one broadcast PendingIntent per positive value. Each intent carries every
 * input of show, and the returned list fits show's actions parameter.
 */
package com.velvatro.eventreminder.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.R
import com.velvatro.eventreminder.receiver.SnoozeReceiver

object NotificationHelper {
    const val CHANNEL_ID = "event_reminder_channel"

    /**
     * Calling this before every post keeps the channel present; an existing channel keeps the
     * importance and alerts the user has chosen.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "事件提醒通知",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "事件提醒到点通知"
            enableVibration(true)
            enableLights(true)
        }
        nm.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        eventId: Long,
        title: String,
        content: String,
        soundOn: Boolean,
        vibrateOn: Boolean,
        ringtoneUri: String,
        actions: List<NotificationCompat.Action> = emptyList()
    ) {
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK with it
            // clears the existing task, so a tap opens a fresh MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The request code is the event id truncated to Int, giving each event its own content
        // intent.
        val pi = PendingIntent.getActivity(
            context, eventId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)

        // A custom ringtone URI wins even when soundOn is false; with no URI and sound on, no
        // sound is set on the builder.
        if (ringtoneUri.isNotEmpty()) {
            builder.setSound(Uri.parse(ringtoneUri))
        } else if (!soundOn) {
            builder.setSound(null)
        }
        if (vibrateOn) {
            // Pattern in milliseconds: wait 0, vibrate 400, pause 200, vibrate 400.
            builder.setVibrate(longArrayOf(0, 400, 200, 400))
        } else {
            // A single zero-length entry produces no vibration.
            builder.setVibrate(longArrayOf(0))
        }
        for (action in actions) {
            builder.addAction(action)
        }

        // The same truncated event id serves as the notification id, so posting again for an event
        // updates its notification in place.
        nm.notify(eventId.toInt(), builder.build())
    }

    /** 构建"延期"操作按钮（延期X分钟后补发通知），X取自逗号分隔的 snoozeMinutes 中的正整数 */
    fun buildSnoozeActions(
        context: Context,
        eventId: Long,
        title: String,
        content: String,
        soundOn: Boolean,
        vibrateOn: Boolean,
        ringtoneUri: String,
        snoozeMinutes: String
    ): List<NotificationCompat.Action> {
        val actions = mutableListOf<NotificationCompat.Action>()
        // "5,10,x,-3,0" yields [5, 10]; entries are not trimmed, so " 10" is dropped, and
        // duplicates are kept.
        val parsed = snoozeMinutes.split(',')
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
        for (minutes in parsed) {
            // Besides show's arguments, each intent carries the raw minutes list and the one delay
            // chosen for this button.
            val snoozeIntent = Intent(context, SnoozeReceiver::class.java).apply {
                action = "com.velvatro.eventreminder.ACTION_SNOOZE_SET"
                putExtra("event_id", eventId)
                putExtra("title", title)
                putExtra("content", content)
                putExtra("sound_on", soundOn)
                putExtra("vibrate_on", vibrateOn)
                putExtra("ringtone_uri", ringtoneUri)
                putExtra("snooze_minutes", snoozeMinutes)
                putExtra("delay_minutes", minutes)
            }
            // The request code is unique per event and delay, e.g. event 7 with 10 minutes gives
            // 7000 + 900000 + 10 = 907010. This keeps each button's extras from being overwritten
            // by FLAG_UPDATE_CURRENT while minutes stay under 1000.
            val pi = PendingIntent.getBroadcast(
                context,
                eventId.toInt() * 1000 + 900000 + minutes,
                snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Each button is labelled with its delay and uses the notification icon.
            actions.add(NotificationCompat.Action.Builder(
                R.drawable.ic_notification,
                "延期${minutes}分钟",
                pi
            ).build())
        }
        // Empty when no entry parses to a positive integer, in which case show posts with no
        // buttons.
        return actions
    }
}
