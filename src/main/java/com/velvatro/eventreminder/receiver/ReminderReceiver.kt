/*
 * Runs when a reminder alarm fires. It shows a local notification at once from the intent's
 * extras, then loads the event on an IO coroutine. From there it either defers push delivery to
 * the server through DedupHelper or dispatches it through PushUtil, and it reschedules recurring
 * events. The notification depends only on the intent, so it still appears after the event is
 * deleted. The finally block finishes the goAsync result on every path.
 */
package com.velvatro.eventreminder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.velvatro.eventreminder.data.AppDatabase
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.DedupHelper
import com.velvatro.eventreminder.util.NotificationHelper
import com.velvatro.eventreminder.util.PushUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 闹钟广播接收器：到点触发提醒。
 *
 * 先发本地通知，随后在后台读取事件，按推送渠道派发（含跨端去重判定），
 * 并为循环事件重排下一次提醒。
 */
class ReminderReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "ReminderReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.velvatro.eventreminder.ACTION_REMIND") return

        val eventId = intent.getLongExtra("event_id", -1L)
        val title = intent.getStringExtra("title") ?: "事件提醒"
        val content = intent.getStringExtra("content") ?: ""
        val soundEnabled = intent.getBooleanExtra("sound_on", true)
        val vibrateEnabled = intent.getBooleanExtra("vibrate_on", true)
        val ringtoneUri = intent.getStringExtra("ringtone_uri") ?: ""
        val reminderKind = intent.getIntExtra("kind", 0)
        val advanceMinutes = intent.getIntExtra("advance_min", 0)
        val recurType = intent.getIntExtra("recur_type", EventEntity.RECUR_ONCE)
        val snoozeMinutes = intent.getStringExtra("snooze_minutes") ?: "10"
        val noReschedule = intent.getBooleanExtra("no_reschedule", false)

        // kind == 1 表示提前提醒
        val displayTitle = if (reminderKind == 1) {
            "[提前${advanceMinutes}分钟] $title"
        } else {
            title
        }
        val displayContent = if (reminderKind == 1) {
            "将在 $advanceMinutes 分钟后提醒：$content"
        } else {
            content
        }

        // ① 先发本地通知（确保用户立刻看到）
        val actions = NotificationHelper.buildSnoozeActions(
            context, eventId, title, content, soundEnabled, vibrateEnabled, ringtoneUri, snoozeMinutes
        )
        NotificationHelper.show(
            context, eventId, displayTitle, displayContent,
            soundEnabled, vibrateEnabled, ringtoneUri, actions
        )

        // ② 异步：读事件 → 推送（去重判定） → 循环事件重排
        //    goAsync 让广播在后台处理完成前保持存活
        val pendingResult = goAsync()
        val appCtx = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An id of -1 means the extra was absent, so no lookup is made and the branch
                // below treats it like a deleted event.
                val event = if (eventId != -1L) AppDatabase.getDatabase(appCtx).eventDao().getById(eventId) else null
                if (event == null) {
                    // Only a missing recurring base reminder is logged, because that is the case
                    // where a reschedule would otherwise have happened; other missing events end
                    // silently.
                    if (reminderKind == 0 && !noReschedule && recurType != EventEntity.RECUR_ONCE && eventId != -1L) {
                        Log.w(TAG, "事件 $eventId 已不存在，跳过推送与重排")
                    }
                } else {
                    // The trigger time is the moment of receipt rather than the alarm's scheduled
                    // time, and only the server deferral uses it.
                    val triggerAtMillis = System.currentTimeMillis()
                    // 配了任一推送渠道时先判定跨端去重：生效则交给服务器端，否则本端直接推送
                    if (PushUtil.hasAnyChannel(event)) {
                        if (DedupHelper.active(appCtx, event)) {
                            DedupHelper.deferToServer(appCtx, event, reminderKind, advanceMinutes, triggerAtMillis)
                        } else {
                            PushUtil.dispatch(appCtx, event, displayTitle, displayContent)
                        }
                    }

                    // 循环事件重排下一次（与推送决策无关）
                    if (reminderKind == 0 &&
                        !noReschedule &&
                        recurType != EventEntity.RECUR_ONCE &&
                        event.enabled
                    ) {
                        AlarmScheduler.schedule(appCtx, event)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "提醒后续处理失败", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
