/*
 * Handles a verification broadcast for one reminder. It reads the event id, title, kind, advance
 * minutes and trigger time from the intent and drops the broadcast if the id or trigger time is
 * missing. Otherwise it passes them to DedupHelper.verifyAndCompensate on an IO coroutine, and
 * goAsync keeps the broadcast alive until that call returns or throws.
 */
package com.velvatro.eventreminder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.velvatro.eventreminder.util.DedupHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 跨端去重 · 对账/补发接收器。
 *
 * 收到对账广播后在后台调用 DedupHelper.verifyAndCompensate，
 * 核对该次提醒是否已送达，必要时补发。
 */
class DedupVerifyReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "DedupVerify"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.velvatro.eventreminder.ACTION_DEDUP_VERIFY") return

        val eventId = intent.getLongExtra("event_id", -1L)
        val eventTitle = intent.getStringExtra("title") ?: "\u4e8b\u4ef6\u63d0\u9192"
        val reminderKind = intent.getIntExtra("kind", 0)
        val advanceMinutes = intent.getIntExtra("advance_min", 0)
        val triggerAt = intent.getLongExtra("trigger_at", 0L)
        // Minus one and zero are the getExtra defaults, so a broadcast without event_id or
        // trigger_at stops here before goAsync is ever called.
        if (eventId == -1L || triggerAt == 0L) return

        // goAsync 延长广播生命周期，待后台对账完成后再 finish
        val pendingResult = goAsync()
        val appCtx = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DedupHelper.verifyAndCompensate(
                    appCtx, eventId, eventTitle, reminderKind, advanceMinutes, triggerAt
                )
            } catch (e: Throwable) {
                Log.e(TAG, "对账/补发失败", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
