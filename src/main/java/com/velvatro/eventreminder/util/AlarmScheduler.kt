/*
 * Registers exact wake-up alarms for reminder events and removes them again. schedule asks
 * ScheduleCalculator for the next occurrence and sets one alarm at that time plus one for each
 * positive advance minute before it. Each alarm is a broadcast to ReminderReceiver whose request
 * code is event id times 100 plus a slot. scheduleDedupVerify puts a DedupVerifyReceiver broadcast
 * in slot 90. cancel rebuilds matching intents for slots 0 through MAX_SLOT and for slot 90, and
 * rescheduleAll chooses schedule or cancel for each event.
 */
package com.velvatro.eventreminder.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.receiver.DedupVerifyReceiver
import com.velvatro.eventreminder.receiver.ReminderReceiver

/**
 * 调度中心：按 ScheduleCalculator 算出的触发时间注册闹钟。
 * 每事件占用 requestCode 段 id*100 + slot：正点 slot 0，提前时刻 slot 1..，对账 slot 90。
 */
object AlarmScheduler {

    const val ACTION_REMIND = "com.velvatro.eventreminder.ACTION_REMIND"
    // 双渠道兜底防重：本地刚响完 -> 延迟 90s 验服务器是否已推送
    const val ACTION_DEDUP_VERIFY = "com.velvatro.eventreminder.ACTION_DEDUP_VERIFY"
    private const val MINUTE_MS = 60_000L
    /**
     * Slots 0..40 cover the on-time alarm plus advance entries at list indexes 0 through 39.
     */
    private const val MAX_SLOT = 40   // cancel 时清理的最大提醒 slot

    fun schedule(context: Context, e: EventEntity) {
        if (!e.enabled) return
        if (e.pendingDelete) return
        val now = System.currentTimeMillis()
        val next = ScheduleCalculator.nextOccurrence(e, now)
        // A non-positive result from the calculator is treated as having no upcoming occurrence,
        // so no alarm is set.
        if (next <= 0) return
        // 正点 alarm（slot = base）
        setAlarm(context, e, 0, next, kind = 0, advanceMin = 0)
        // 提前时刻 alarm：next 往前 M 分钟（M='0' 跳过，和正点同点）
        val mins = e.advanceMinutes.split(',').mapNotNull { it.toIntOrNull() }
        // The slot comes from the index in the parsed list. Non-numeric tokens are dropped before
        // indexing, but skipped entries still use up their index. For example, "0,15,60" with next
        // at 09:00 gives slot 2 at 08:45 and slot 3 at 08:00.
        mins.forEachIndexed { i, m ->
            if (m <= 0) return@forEachIndexed
            // The Int minutes are multiplied by a Long, so the offset is computed in Long.
            val t = next - m * MINUTE_MS
            // Only advance alarms are dropped when their time has passed. The on-time alarm above
            // is always set once next is positive.
            if (t < now) return@forEachIndexed  // 已过不调度
            setAlarm(context, e, 1 + i, t, kind = 1, advanceMin = m)
        }
    }

    private fun setAlarm(
        context: Context, e: EventEntity,
        slot: Int, time: Long, kind: Int, advanceMin: Int,
    ) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMIND
            putExtra("event_id", e.id)
            putExtra("title", e.title)
            putExtra("content", e.content)
            putExtra("sound_on", e.soundOn)
            putExtra("vibrate_on", e.vibrateOn)
            putExtra("ringtone_uri", e.ringtoneUri)
            putExtra("kind", kind)            // 0=正点 1=提前时刻
            putExtra("advance_min", advanceMin)
            putExtra("recur_type", e.recurType)
            putExtra("snooze_minutes", e.snoozeMinutes)
            putExtra("no_reschedule", false)
        }
        // With FLAG_UPDATE_CURRENT, a PendingIntent with the same request code has its extras
        // replaced. Scheduling an event again therefore overwrites that slot's alarm instead of
        // adding a second one.
        val pi = PendingIntent.getBroadcast(
            context, e.id.toInt() * 100 + slot, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC_WAKEUP takes wall-clock time, the same base as currentTimeMillis, and this call
        // still fires while the device is idle in Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
    }

    /**
     * 双渠道兜底：调度一个延迟验证闹钟（默认 90s 后到点）。
     * slot 90 避开 0..MAX_SLOT。
     */
    fun scheduleDedupVerify(
        context: Context, eventId: Long, title: String,
        kind: Int, advanceMin: Int, triggerAt: Long, delaySec: Long = 90,
    ) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, DedupVerifyReceiver::class.java).apply {
            action = ACTION_DEDUP_VERIFY
            putExtra("event_id", eventId)
            putExtra("title", title)
            putExtra("kind", kind)
            putExtra("advance_min", advanceMin)
            putExtra("trigger_at", triggerAt)
        }
        val pi = PendingIntent.getBroadcast(
            context, eventId.toInt() * 100 + 90, intent,   // slot 90 远离正点/提前段
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The delay is counted from now, not from triggerAt. triggerAt only travels in the extras
        // for the later comparison.
        am.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySec * 1000, pi,
        )
    }

    fun cancel(context: Context, eventId: Long) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (s in 0..MAX_SLOT) {
            // PendingIntent matching ignores extras and compares action, component and request
            // code. An intent carrying only event_id therefore finds the alarm built in setAlarm.
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_REMIND
                putExtra("event_id", eventId)
            }
            val pi = PendingIntent.getBroadcast(
                context, eventId.toInt() * 100 + s, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
        }
        // 同时清 dedup 验证闹钟（slot 90）
        val dv = Intent(context, DedupVerifyReceiver::class.java).apply {
            action = ACTION_DEDUP_VERIFY; putExtra("event_id", eventId)
        }
        val dvPi = PendingIntent.getBroadcast(
            context, eventId.toInt() * 100 + 90, dv,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(dvPi)
    }

    /**
     * Disabled or pending-delete events are cancelled here, so alarms left from an earlier enabled
     * state are removed.
     */
    fun rescheduleAll(context: Context, events: List<EventEntity>) {
        events.forEach { e ->
            if (e.enabled && !e.pendingDelete) schedule(context, e) else cancel(context, e.id)
        }
    }
}
