/*
 * Tests the push channels against local servers: GreenMail for SMTP, and PushServices, which
 * records each accepted message as service, title and content. The JVM HTTP proxy properties send
 * plain-HTTP requests to ps, so channels set up by token alone reach it too, while webhook URLs
 * point at base directly. run clicks a settings test button and waits for the success toast or a
 * new error dialog, and stamp masks the send time, so whole messages can be compared. The last
 * test fires an advance alarm and checks which channels the stored settings and event flags
 * select.
 */
package com.velvatro.eventreminder.ui

import android.app.AlarmManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.SettingsUtil
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PushServices

@RunWith(RobolectricTestRunner::class)
class PushChannelsTest {
    /**
     * ps accepts only these credentials: PushPlus token PT, WxPusher app token AT with uid UID_a
     * and topic 7, WeCom key WK, DingTalk token DT and secret SEC; the failure test changes one at
     * a time.
     */
    private val ps = PushServices(0).pushplusToken("PT").wxpusherAppToken("AT").wxpusherUid("UID_a")
        .wxpusherTopic(7).wecomKey("WK").dingtalkToken("DT").dingtalkSecret("SEC")
    /**
     * dynamicPort gives SMTP a free port, read back through mail.smtp.port.
     */
    private val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort())
    /**
     * A getter, so the port is read only when a URL is built.
     */
    private val base get() = "http://127.0.0.1:${ps.port()}"

    @Before fun start() {
        // The account me with password pw is the only login the mail server accepts.
        ps.start(); mail.start(); mail.setUser("me@localhost", "me", "pw")
        System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "${ps.port()}")
    }

    @After fun stop() {
        TestSupport.freshDb()
        // Clearing the proxy properties keeps later tests from routing HTTP through ps.
        System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort"); ps.stop(); mail.stop()
    }

    /** Clicks a test button; returns the success toast or "<dialog title>: <dialog message>". */
    private fun run(btn: View, label: String): String {
        // The dialog already showing is remembered, so one left from an earlier failure is not
        // taken as this click's result.
        val before = ShadowDialog.getLatestDialog()
        btn.performClick()
        var out = ""
        waitFor(label) {
            val d = ShadowDialog.getLatestDialog() as AlertDialog?
            val t = ShadowToast.getTextOfLatestToast()
            // A new dialog yields "title: message"; otherwise only the success toast for this
            // label counts, and out stays empty so the wait goes on.
            out = if (d != null && d !== before) d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
                .toString() + ": " + d.findViewById<TextView>(android.R.id.message)!!.text
            else if (t == "$label 测试成功，请查看接收端") t else ""
            out.isNotEmpty()
        }
        return out
    }

    private fun screen(): com.velvatro.eventreminder.databinding.ActivitySettingsBinding =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().binding

    /**
     * Mail arrives with CRLF line ends and every message carries its send time; CRLF becomes LF
     * and any yyyy-MM-dd HH:mm:ss stamp becomes T.
     */
    private fun stamp(s: String) = s.replace("\r\n", "\n").replace(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), "T")

    @Test fun testButtonsSendThroughEachChannel() {
        val b = screen()
        b.etSmtpHost.setText("127.0.0.1"); b.etSmtpPort.setText("${mail.smtp.port}"); b.etSmtpUser.setText("me")
        b.etSmtpPass.setText("pw"); b.etMailTo.setText("you@localhost")
        b.etPushplus.setText("PT"); b.etWecom.setText("$base/cgi-bin/webhook/send?key=WK")
        b.etWxpusherToken.setText("AT"); b.etWxpusherUids.setText("UID_a"); b.etWxpusherTopics.setText("7")
        b.etDingtalkWebhook.setText("$base/robot/send?access_token=DT"); b.etDingtalkSecret.setText("SEC")
        for ((btn, label) in listOf(b.btnTestMail to "邮件", b.btnTestPushplus to "微信推送",
                b.btnTestWecom to "企业微信推送", b.btnTestWxpusher to "WxPusher推送", b.btnTestDingtalk to "钉钉推送"))
            assertEquals("$label 测试成功，请查看接收端", run(btn, label))
        // Mail goes only to GreenMail, so ps holds the four HTTP messages, in click order.
        val m = mail.receivedMessages.single()
        assertEquals("事件提醒 测试邮件", m.subject)
        assertEquals("这是一封来自「事件提醒」App 的测试邮件。\n若你能收到，说明邮件通道配置成功。\n\n时间：T", stamp(m.content as String))
        assertEquals(listOf(
            "pushplus|事件提醒 测试消息|这是一条来自「事件提醒」App 的测试消息。\n若你能收到，说明微信通道配置成功。\n\n时间：T",
            "wecom||【事件提醒 测试消息】\n若你能收到，说明企业微信通道配置成功。\n时间：T",
            "wxpusher|事件提醒 测试消息|这是一条来自「事件提醒」App 的 WxPusher 测试推送。\n若你能收到，说明 WxPusher 通道配置成功。\n时间：T",
            "dingtalk|事件提醒 测试消息|### 事件提醒\n\n这是一条来自「事件提醒」App 的钉钉测试推送。\n\n- **时间：** T",
        ), ps.messages().map { "${it.service}|${it.title}|${stamp(it.content)}" })
    }

    @Test fun testButtonsShowFailureReasons() {
        val b = screen()
        b.etSmtpHost.setText("127.0.0.1"); b.etSmtpPort.setText("${mail.smtp.port}"); b.etSmtpUser.setText("me")
        b.etSmtpPass.setText("wrong"); b.etMailTo.setText("you@localhost")
        // A wrong password must surface as the mailbox login failure.
        assertTrue(run(b.btnTestMail, "邮件").startsWith("邮件 测试失败: 邮箱登录失败："))
        mail.stop()
        b.etSmtpUser.setText("")
        // With the server stopped the error must mention connect.
        assertTrue(run(b.btnTestMail, "邮件").let { it.startsWith("邮件 测试失败: ") && "connect" in it })
        b.etPushplus.setText("bad")
        // Each failure reason is the text the server replied with, and an unknown path gives "HTTP
        // 404".
        assertEquals("微信推送 测试失败: 无效的用户token", run(b.btnTestPushplus, "微信推送"))
        b.etWecom.setText("$base/cgi-bin/webhook/send?key=bad")
        assertEquals("企业微信推送 测试失败: invalid webhook url", run(b.btnTestWecom, "企业微信推送"))
        b.etWecom.setText("$base/nope?key=WK")
        assertEquals("企业微信推送 测试失败: HTTP 404", run(b.btnTestWecom, "企业微信推送"))
        b.etWxpusherToken.setText("AT"); b.etWxpusherUids.setText("UID_b")
        assertEquals("WxPusher推送 测试失败: uid不存在或未关注应用", run(b.btnTestWxpusher, "WxPusher推送"))
        b.etDingtalkWebhook.setText("$base/robot/send?access_token=DT"); b.etDingtalkSecret.setText("other")
        assertEquals("钉钉推送 测试失败: sign not match", run(b.btnTestDingtalk, "钉钉推送"))
        // No failed send leaves a message at ps.
        assertTrue(ps.messages().isEmpty())
    }

    @Test fun advanceAlarmPushesToFlaggedEnabledChannels() {
        val app = RuntimeEnvironment.getApplication() as App
        mapOf("smtp_host" to "127.0.0.1", "smtp_port" to "${mail.smtp.port}", "smtp_user" to "me", "smtp_pass" to "pw",
            "mail_to" to "you@localhost", "pushplus_token" to "PT", "wecom_webhook" to "$base/cgi-bin/webhook/send?key=WK")
            .forEach { (k, v) -> SettingsUtil.set(app, k, v) }
        // Mail, PushPlus and WeCom are configured, but PushPlus is then switched off.
        SettingsUtil.setBool(app, "pushplus_enable", false)
        // Two hours ahead, so the 15-minute advance alarm lies in the future and is armed.
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }
        val e = runBlocking {
            val id = app.repository.insert(EventEntity(title = "周会", content = "带电脑", hour = at.get(Calendar.HOUR_OF_DAY),
                minute = at.get(Calendar.MINUTE), baseDate = System.currentTimeMillis(), recurType = EventEntity.RECUR_DAILY,
                advanceMinutes = "15", notifyEmail = true, notifyWechat = true, notifyWebhook = true))
            app.repository.getById(id)!!
        }
        AlarmScheduler.schedule(app, e)
        // The advance alarm, kind 1, is sent directly through its PendingIntent.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.operation!! }
            .single { shadowOf(it).savedIntent.getIntExtra("kind", 0) == 1 }.send()
        waitFor("pushes") { mail.receivedMessages.isNotEmpty() && ps.messages().isNotEmpty() }
        // The mail subject carries the advance prefix.
        assertEquals("[提前15分钟] 周会", mail.receivedMessages.single().subject)
        // notifyWechat is set but pushplus_enable is false, so ps receives the WeCom message
        // alone.
        assertEquals(listOf("wecom|【[提前15分钟] 周会】\n将在 15 分钟后提醒：带电脑"),
            ps.messages().map { "${it.service}|${it.content}" })
    }
}
