/*
 * Shared hs* helpers for the sync tests: access to the app, its DAO and rows, a prepared
 * ReminderServer, settings setup, dialog text and clicks, and the alarms Robolectric records. The
 * one test here arms the deferred alarm from DedupHelper.deferToServer and fires it by hand. Its
 * WeCom compensation must go out only while the server has not yet marked the reminder done.
 */
package com.velvatro.eventreminder.util

import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.AppDatabase
import com.velvatro.eventreminder.data.EventDao
import com.velvatro.eventreminder.data.EventEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.PushServices
import stubs.ReminderServer

// ---- shared helpers for the sync tests ----

internal val hsApp: Application get() = RuntimeEnvironment.getApplication()
internal val hsDao: EventDao get() = AppDatabase.getDatabase(hsApp).eventDao()
/**
 * getAll runs inside runBlocking, so tests can read rows synchronously.
 */
internal fun hsRows(): List<EventEntity> = runBlocking { hsDao.getAll() }

/**
 * The true flag is given only to "ro", the token the push test expects to be refused. bob's
 * account has two second-factor codes.
 */
internal fun hsServer() = ReminderServer(0).apply {
    addToken("rw", false); addToken("ro", true)
    addAccount("alice", "secret"); addAccount("bob", "pw", "CODE1", "CODE2")
    start()
}

/**
 * mapOf keeps the last value for a repeated key, so pairs in kv replace the default date and time.
 */
internal fun ReminderServer.hsRec(title: String, vararg kv: Pair<String, Any>) =
    putReminder(mapOf("title" to title, "date" to "2030-01-07", "time" to "09:00", *kv))

/**
 * Deletes through the app's own request method, using the read-write token.
 */
internal fun ReminderServer.hsDelete(id: String) =
    ServerSync.request("DELETE", "http://127.0.0.1:${port()}/api/reminders/$id", ServerSync.Session("", "rw", null))

internal fun hsConfigure(srv: ReminderServer, token: String = "rw") {
    SettingsUtil.set(hsApp, "srv_host", "127.0.0.1")
    SettingsUtil.set(hsApp, "srv_port", srv.port().toString())
    SettingsUtil.set(hsApp, "srv_token", token)
}

/**
 * Walks the view tree depth-first, listing each parent before its children.
 */
internal fun hsViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hsViews(g.getChildAt(it)) } } ?: emptyList())
internal fun Dialog.hsText(): String = hsViews(window!!.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }
/**
 * Clicks the first TextView whose text equals label exactly. first throws if there is none.
 */
internal fun Dialog.hsClick(label: String) = hsViews(window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

/** Waits until the latest dialog is showing and contains [s]; returns it. */
internal fun hsDialog(s: String): Dialog {
    // Only the most recent dialog is checked, so an earlier dialog with the same text never
    // satisfies the wait.
    waitFor("dialog with '$s'") { ShadowDialog.getLatestDialog()?.let { it.isShowing && s in it.hsText() } == true }
    return ShadowDialog.getLatestDialog()
}

internal fun hsAlarms() = shadowOf(hsApp.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    private val srv = hsServer()
    /**
     * Only the WeCom robot is configured, with key "K".
     */
    private val push = PushServices(0).wecomKey("K").start()

    @After fun tearDown() { srv.stop(); push.stop(); TestSupport.freshDb() }

    @Test
    fun dedupVerifyAlarmCompensatesOnlyWhenServerHasNotPushed() {
        hsConfigure(srv)
        // The webhook URL carries key=K, matching the stub's wecomKey, so the push is accepted.
        SettingsUtil.set(hsApp, SettingsUtil.KEY_WECOM_WEBHOOK, "http://127.0.0.1:${push.port()}/cgi-bin/webhook/send?key=K")
        val sid = srv.hsRec("吃药")
        val id = runBlocking { hsDao.insert(EventEntity(title = "吃药", content = "两粒", notifyWebhook = true, serverId = sid, syncToServer = true)) }
        val e = runBlocking { hsDao.getById(id)!! }

        fun fire(expectLog: String) {
            ShadowLog.clear()
            DedupHelper.deferToServer(hsApp, e, 0, 0, System.currentTimeMillis())
            // Sends the last scheduled alarm's PendingIntent at once instead of waiting for its
            // trigger time.
            hsAlarms().last().operation!!.send()
            waitFor(expectLog) { ShadowLog.getLogs().any { expectLog in it.msg } }
        }

        fire("补发「吃药」企业微信：推送成功")
        // The compensated WeCom text is the title in 【】, then a newline and the content.
        assertEquals(listOf("【吃药】\n两粒"), push.messages().map { it.content })

        push.clearMessages()
        // Once the server marks the reminder done, firing the alarm must only log and send
        // nothing.
        srv.reminder(sid)["done"] = true
        fire("「吃药」服务器已推送，本机不补发")
        // Gives a late push time to arrive before asserting that none was sent.
        Thread.sleep(200)
        assertTrue(push.messages().isEmpty())
    }
}
