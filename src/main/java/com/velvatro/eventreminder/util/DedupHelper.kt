/*
 * Decides whether a firing reminder's external channels are left to the server, and if so later
 * checks the server record and pushes from the device when the server has not. active gates that
 * choice, and deferToServer arms a verify alarm through AlarmScheduler.scheduleDedupVerify.
 * verifyAndCompensate, run when that alarm fires, fetches the server record, judges it with
 * judgeServerPushed and falls back to PushUtil.dispatch.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import android.util.Log
import com.velvatro.eventreminder.data.AppDatabase
import com.velvatro.eventreminder.data.EventEntity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 双渠道兜底防重。
 *
 * 防重按事件 serverId 维度。事件同步过且未移除 -> 外部渠道交给服务器，
 * 本机在本地触发点 +VERIFY_DELAY 秒后拉服务器对账，未推送则本机补发。
 * 未同步过 -> 双发。
 */
object DedupHelper {

    private const val TAG = "DedupHelper"
    /** 本地触发点 + 该延迟后对账 */
    private const val VERIFY_DELAY_SEC = 90L
    /** 对账判"是否已推送"的时钟余量 */
    private const val CLOCK_MARGIN_MS = 10 * 60 * 1000L

    /** 是否走服务器协同防重。未同步一律双发。 */
    fun active(ctx: Context, e: EventEntity): Boolean {
        // All four checks must pass; failing any one means both device and server send.
        if (e.serverId.isBlank()) return false     // 未同步过 -> 双发
        if (e.pendingDelete) return false          // 待删除
        if (!SettingsUtil.serverConfigured(ctx)) return false
        return SettingsUtil.srvLastSync(ctx).isNotBlank()
    }

    /**
     * 外部渠道交给服务器，延迟后本机对账。
     */
    fun deferToServer(ctx: Context, e: EventEntity, kind: Int, advanceMin: Int, triggerAt: Long) {
        AlarmScheduler.scheduleDedupVerify(ctx, e.id, e.title, kind, advanceMin, triggerAt, VERIFY_DELAY_SEC)
        Log.i(TAG, "「${e.title}」已同步，外部渠道交给服务器，${VERIFY_DELAY_SEC}s 后对账")
    }

    /**
     * 触发后对账：拉服务器记录判定；服务器已推送则本机跳过，
     * 未推送则按本机渠道补发。
     */
    suspend fun verifyAndCompensate(
        ctx: Context, eventId: Long, title: String, kind: Int, advanceMin: Int, triggerAt: Long,
    ) {
        // If the event has been deleted locally by the time the check runs, nothing is sent.
        val e = AppDatabase.getDatabase(ctx).eventDao().getById(eventId) ?: return
        if (e.serverId.isBlank() || e.pendingDelete) return
        if (!PushUtil.hasAnyChannel(e)) return            // 无基础渠道 -> 不补发

        val rec = ServerSync.fetchServerReminderRaw(ctx, e.serverId)
        // A null record, meaning the server could not be reached, counts as not pushed, so the
        // device compensates.
        val pushed = rec != null && judgeServerPushed(rec, kind, triggerAt)

        if (pushed) {
            Log.i(TAG, "「$title」服务器已推送，本机不补发")
        } else {
            Log.i(TAG, "「$title」服务器未推送（${if (rec == null) "服务器不可达" else "状态未推进"}），本机补发")
            // For an advance alarm with advanceMin 15 and title X, the title becomes "[提前15分钟] X".
            val fixTitle = if (kind == 1) "[提前${advanceMin}分钟] $title" else title
            val body = if (kind == 1) "将在 ${advanceMin} 分钟后提醒：${e.content}" else e.content
            val namePrefix = if (kind == 1) "提前提醒·补发" else "补发"
            PushUtil.dispatch(ctx, e, fixTitle, body, namePrefix)
        }
    }

    /**
     * 判"服务器是否已推送"。主判别：
     *   ①done=true/status=done；② 提前时刻的 advance_triggered=true；
     *   ③ next_notify 已推进到本次触发之后。
     */
    fun judgeServerPushed(rec: JSONObject, kind: Int, triggerAt: Long): Boolean {
        if (rec.optBoolean("done", false)) return true
        if (rec.optString("status") == "done") return true
        if (kind == 1 && rec.optBoolean("advance_triggered", false)) return true
        val nextMs = parseServerTime(rec.optString("next_notify"))
        // The margin means next_notify must move well past this trigger. With a trigger at 09:00,
        // 09:05 is not taken as proof, while 09:11 is.
        if (nextMs != null && nextMs > triggerAt + CLOCK_MARGIN_MS) return true
        return false
    }

    /** 解析服务器时间（yyyy-MM-dd HH:mm:ss / yyyy-MM-dd HH:mm / T 分隔） */
    private fun parseServerTime(s: String): Long? {
        // Replacing 'T' lets ISO-style strings match the space-separated patterns. No time zone is
        // set, so parsing uses the device default.
        val norm = s.trim().replace('T', ' ')
        if (norm.isEmpty()) return null
        for (pat in arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try {
                // The first pattern that parses returns at once. A ParseException is swallowed and
                // the shorter pattern is tried next.
                return SimpleDateFormat(pat, Locale.CHINA).apply { isLenient = false }.parse(norm)?.time
            } catch (ignored: Exception) {}
        }
        return null
    }
}
