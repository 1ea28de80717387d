/*
 * Handles the snooze button in two steps. A set broadcast copies all its extras into a fire intent
 * and schedules an exact wake-up alarm for that intent after the delay. The later fire broadcast
 * shows the reminder again with a "[已延期]" title prefix and freshly built snooze actions, so the
 * user can keep snoozing.
 */
package com.velvatro.eventreminder.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velvatro.eventreminder.util.NotificationHelper
import java.util.Calendar

/**
 * 通知延期按钮处理接收器。
 *
 * ACTION_SET：按延期分钟数设定一次精确闹钟；ACTION_FIRE：到点重新弹出提醒通知。
 */
class SnoozeReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_SET = "com.velvatro.eventreminder.ACTION_SNOOZE_SET"
        const val ACTION_FIRE = "com.velvatro.eventreminder.ACTION_SNOOZE_FIRE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SET -> {
                val eventId = intent.getLongExtra("event_id", -1L)
                val delayMinutes = intent.getIntExtra("delay_minutes", 10)

                val reFireIntent = Intent(context, SnoozeReceiver::class.java).apply {
                    action = ACTION_FIRE
                    // If the incoming intent has no extras, this return leaves onReceive entirely
                    // and no alarm is set.
                    putExtras(intent.extras ?: return)
                }
                // The request code varies by event and delay. For example, event 5 with 10 minutes
                // gives 5000 + 900000 + 10 = 905010. FLAG_UPDATE_CURRENT replaces a pending snooze
                // with the same code.
                val pi = PendingIntent.getBroadcast(
                    context, (eventId * 1000 + 900000 + delayMinutes).toInt(), reFireIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Adding minutes through Calendar gives now plus the delay; with a delay of 10 at
                // 12:00, the alarm is set for 12:10.
                val cal = Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    add(Calendar.MINUTE, delayMinutes)
                }
                // setExactAndAllowWhileIdle fires at the exact time even in Doze idle mode, and
                // RTC_WAKEUP wakes the device for it.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)
            }
            ACTION_FIRE -> {
                val eventId = intent.getLongExtra("event_id", -1L)
                val title = intent.getStringExtra("title") ?: "事件提醒"
                val content = intent.getStringExtra("content") ?: ""
                val soundEnabled = intent.getBooleanExtra("sound_on", true)
                val vibrateEnabled = intent.getBooleanExtra("vibrate_on", true)
                val ringtoneUri = intent.getStringExtra("ringtone_uri") ?: ""
                // The snooze minutes arrive as a string and fall back to "10", matching the
                // default of the integer delay_minutes in the set branch.
                val snoozeMinutes = intent.getStringExtra("snooze_minutes") ?: "10"
                val actions = NotificationHelper.buildSnoozeActions(
                    context, eventId, title, content, soundEnabled, vibrateEnabled, ringtoneUri, snoozeMinutes
                )
                NotificationHelper.show(
                    context, eventId, "[已延期] $title", content,
                    soundEnabled, vibrateEnabled, ringtoneUri, actions
                )
            }
        }
    }
}
