/*
 * Drives the settings screen's token-test, connection-test, sync and push buttons, and the event
 * editor's upload offer, against a local ReminderServer, then checks status text, toasts, dialogs,
 * database rows and server records. Each test gets a SettingsActivity from settings(), which
 * points its fields at that server. The shared hs* helpers and hsServer's tokens and accounts come
 * from ServerSyncTest.kt. tearDown stops the server and calls TestSupport.freshDb after every
 * test.
 */
package com.velvatro.eventreminder.ui

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.nlf.calendar.Lunar
import com.velvatro.eventreminder.R
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.*
import java.net.ServerSocket
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncScreensTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own server.
     * hsServer asks for port 0, so the system picks a free port.
     */
    private val srv = hsServer()

    /**
     * Stopping the server frees its port before the next test's server starts.
     */
    @After fun tearDown() { srv.stop(); TestSupport.freshDb() }

    /**
     * The default token "rw" is the read-write token that hsServer registers. Empty user and pass
     * leave account login unused.
     */
    private fun settings(token: String = "rw", user: String = "", pass: String = "") =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also {
            it.binding.etSrvHost.setText("127.0.0.1/")
            // The port is read from the running server because it is only fixed once the server
            // has started.
            it.binding.etSrvPort.setText(srv.port().toString())
            it.binding.etSrvToken.setText(token)
            it.binding.etSrvUser.setText(user)
            it.binding.etSrvPass.setText(pass)
        }

    /**
     * Each button writes its outcome to tvSrvStatus, so the tests read results from this text.
     */
    private fun SettingsActivity.status() = binding.tvSrvStatus.text.toString()

    @Test
    fun testButtonsReportSuccessAndCount() {
        // Two server records, so the token test must report a count of 2.
        srv.hsRec("a"); srv.hsRec("b")
        val a = settings()
        a.binding.btnSrvTokenTest.performClick()
        // Polled with waitFor rather than asserted right after performClick, so the result may
        // arrive after the click returns.
        waitFor("token ok") { a.status() == "令牌有效（读到 2 条提醒）" }
        a.binding.btnSrvTest.performClick()
        waitFor("connect ok") { a.status() == "连接成功" }
    }

    @Test
    fun testButtonsGiveReasonForBadTokenAndPassword() {
        // "nope" is not registered on the server, so both tests must fail on the token.
        val a = settings(token = "nope")
        a.binding.btnSrvTokenTest.performClick()
        waitFor("bad token") { a.status().startsWith("设备令牌无效或已被吊销") }
        assertEquals("令牌不可用", ShadowToast.getTextOfLatestToast())
        a.binding.btnSrvTest.performClick()
        // The status already starts with the same text from the token test, so the toast is also
        // awaited to tell this new result apart.
        waitFor("bad token on test") { a.status().startsWith("设备令牌无效或已被吊销") && ShadowToast.getTextOfLatestToast() == "连接失败" }
        // Clearing the token makes the connection test use account login. "wrong" fails and
        // "secret" matches alice's password from hsServer.
        a.binding.etSrvToken.setText("")
        a.binding.etSrvUser.setText("alice"); a.binding.etSrvPass.setText("wrong")
        a.binding.btnSrvTest.performClick()
        // The server's own error message is shown as the status unchanged.
        waitFor("bad password") { a.status() == "invalid username or password" }
        a.binding.etSrvPass.setText("secret")
        a.binding.btnSrvTest.performClick()
        waitFor("password ok") { a.status() == "连接成功" }
        // An address that reaches another service answers 404: neither test reports success.
        a.binding.etSrvHost.setText("127.0.0.1/other"); a.binding.etSrvToken.setText("rw")
        a.binding.btnSrvTokenTest.performClick()
        waitFor("token 404") { a.status() == "令牌校验失败（404）：地址/端口可能指向了其它服务。" }
        a.binding.btnSrvTest.performClick()
        waitFor("connect 404") { a.status() == "校验失败（404）：地址/端口可能指向了其它服务。" }
        // With nothing listening, each test reports the refused connection instead of crashing.
        a.binding.etSrvHost.setText("127.0.0.1"); a.binding.etSrvPort.setText(ServerSocket(0).use { it.localPort }.toString())
        a.binding.btnSrvTokenTest.performClick()
        waitFor("token refused") { a.status().startsWith("连接失败：") }
        a.binding.btnSrvTest.performClick()
        waitFor("connect refused") { a.status().startsWith("连接失败：") }
        // The account-login path must also report the refused connection.
        a.binding.etSrvToken.setText(""); a.binding.etSrvUser.setText("alice")
        a.binding.btnSrvTest.performClick()
        waitFor("login refused") { a.status().startsWith("连接失败：") }
    }

    @Test
    fun syncAddsMapsUpdatesKeepsDeletesAndSkipsExcluded() {
        // Later pairs override hsRec's defaults. Here time becomes 08:30 and weekdays [0, 2] are
        // sent.
        val weekly = srv.hsRec("周会", "time" to "08:30", "repeat" to "weekly", "weekdays" to listOf(0, 2), "description" to "d")
        val lunar = srv.hsRec("中秋", "date" to "2030-08-15", "is_lunar" to true, "repeat" to "yearly", "time" to "20:00")
        val daily = srv.hsRec("喝水", "repeat" to "daily")
        val excluded = srv.hsRec("排除")
        // "x9" is not on the server, so an excluded id with no matching record must not disturb
        // the sync. The real excluded record is skipped, giving 3 added out of 4.
        SettingsUtil.addSrvExcludedId(hsApp, "x9"); SettingsUtil.addSrvExcludedId(hsApp, excluded)
        val a = settings()
        a.binding.btnSrvSync.performClick()
        assertTrue(hsDialog("同步成功").hsText().contains("新增 3 条，更新 0 条\n服务器共有 4 条提醒"))
        val w = hsRows().first { it.serverId == weekly }
        // Server weekdays 0 and 2 become bits 2 and 8, so server day n sets bit n+1. recurType 7
        // is the weekly rule.
        assertEquals(listOf(8, 30, 7, 2 or 8), listOf(w.hour, w.minute, w.recurType, w.recurArg))
        assertEquals("d", w.content)
        val l = hsRows().first { it.serverId == lunar }
        // The expected base date is converted with the same lunar library. It is compared with
        // Calendar's zero-based month plus one.
        val solar = Lunar.fromYmd(2030, 8, 15).solar
        val c = Calendar.getInstance().apply { timeInMillis = l.baseDate }
        // The lunar yearly rule stores month*100+day, so 8-15 becomes 815, under recurType 15.
        assertEquals(listOf(true, 15, 815, 20, solar.year, solar.month, solar.day),
            listOf(l.isLunar, l.recurType, l.recurArg, l.hour, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)))
        assertEquals(1, hsRows().first { it.serverId == daily }.recurType)
        assertTrue(hsRows().none { it.serverId == excluded })
        assertTrue("alarms armed", hsAlarms().size >= 3)

        // Second round: the weekly record is edited on the server, daily is deleted there, and the
        // lunar row is changed locally. Expected: 1 updated, 1 deleted, and the local change kept.
        srv.reminder(weekly)["title"] = "周会改"
        srv.hsDelete(daily)
        // localDirty marks the row as changed on this device, so the sync keeps the local title
        // "中秋本机" instead of the server's.
        runBlocking { hsDao.update(l.copy(title = "中秋本机", localDirty = true)) }
        a.binding.btnSrvSync.performClick()
        val msg = hsDialog("服务器共有 3 条提醒").hsText()
        assertTrue(msg, msg.contains("新增 0 条，更新 1 条，删除 1 条") && msg.contains("其中 1 条在本机有改动"))
        assertEquals(setOf("周会改", "中秋本机"), hsRows().map { it.title }.toSet())
        // Two rows remain. The dirty lunar row counts as waiting to push, and the updated weekly
        // row as synced.
        waitFor("stats") { a.binding.tvSyncStats.text.toString() == "共 2 条：本地 0，待推送 1，已同步 1，待删除 0" }
    }

    @Test
    fun syncRejectsUnknownTokenAndAsksSecondFactorCode() {
        srv.hsRec("远端")
        val a = settings(token = "nope")
        a.binding.btnSrvSync.performClick()
        assertTrue(hsDialog("同步失败").hsText().contains("设备令牌无效或已被吊销"))
        a.binding.etSrvToken.setText("")
        // bob has a second factor with the codes CODE1 and CODE2 in hsServer.
        a.binding.etSrvUser.setText("bob"); a.binding.etSrvPass.setText("pw")
        // Each attempt clicks sync again, waits for the code dialog, fills its only EditText and
        // confirms.
        fun answerMfa(code: String) {
            a.binding.btnSrvSync.performClick()
            val d = hsDialog("二次验证")
            assertEquals("该账号已开启二次验证，请输入动态验证码", a.status())
            // single() also asserts the dialog has exactly one input field.
            hsViews(d.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
            d.hsClick("验证并同步")
        }
        answerMfa("WRONG")
        assertTrue(hsDialog("同步失败").hsText().contains("invalid or already used code"))
        answerMfa("CODE1")
        hsDialog("同步成功")
        assertEquals(listOf("远端"), hsRows().map { it.title })
    }

    @Test
    fun pushButtonPutsEditedAndPostsNewRows() {
        val sid = srv.hsRec("旧标题")
        runBlocking {
            // A row with a serverId and localDirty is sent as an update. A syncToServer row
            // without a serverId is created on the server. "仅本地" has neither, so only 2 are
            // pushed.
            hsDao.insert(EventEntity(title = "新标题", serverId = sid, localDirty = true, syncToServer = true))
            hsDao.insert(EventEntity(title = "本机新建", syncToServer = true))
            hsDao.insert(EventEntity(title = "仅本地"))
        }
        val a = settings()
        a.binding.btnSrvPush.performClick()
        assertTrue(hsDialog("推送完成").hsText().contains("已推送 2 条"))
        assertEquals("新标题", srv.reminder(sid)["title"])
        // The id the server assigns must be written back to the local row.
        val created = srv.reminders().single { it["title"] == "本机新建" }["id"]
        assertEquals(created, hsRows().single { it.title == "本机新建" }.serverId)
        // "仅本地" stays local, and both pushed rows now count as synced.
        waitFor("stats") { a.binding.tvSyncStats.text.toString() == "共 3 条：本地 1，待推送 0，已同步 2，待删除 0" }
    }

    @Test
    fun pushWithReadOnlyTokenExplains403() {
        runBlocking { hsDao.insert(EventEntity(title = "本机新建", syncToServer = true)) }
        // "ro" is the token hsServer registers with the true flag, so the server refuses the write
        // with 403.
        val a = settings(token = "ro")
        a.binding.btnSrvPush.performClick()
        assertTrue(hsDialog("推送未全部成功").hsText().contains("该设备令牌是「只读」权限"))
        assertTrue(srv.reminders().isEmpty())
        // A failed create leaves the local row without a server id.
        assertEquals("", hsRows().single().serverId)
    }

    @Test
    fun savingWithSyncTickedOffersUploadAndCreatesOnServer() {
        // Writes host, port and token straight into settings, without opening SettingsActivity.
        hsConfigure(srv)
        val a = Robolectric.buildActivity(AddEditEventActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etTitle).setText("开会")
        // With the server configured, a new event must start with server sync ticked.
        assertTrue(a.findViewById<CheckBox>(R.id.checkboxSyncToServer).isChecked)
        a.findViewById<Button>(R.id.btnConfirm).performClick()
        hsDialog("上传到服务器？").hsClick("立即上传")
        // The upload runs after the dialog closes, so the test waits until the row holds a server
        // id.
        waitFor("uploaded") { hsRows().singleOrNull()?.serverId?.isNotBlank() == true }
        assertEquals("开会", srv.reminder(hsRows().single().serverId)["title"])
        // The editor must close once the upload has finished.
        waitFor("finished") { a.isFinishing }
    }
}
