/*
 * Sends notification text over SMTP mail and four HTTP JSON channels, and dispatches an event to
 * the channels it has ticked. Each HTTP sender validates its input, builds a channel-specific JSON
 * body and passes it to post. post calls postJson and turns the HTTP status and the response's
 * business code into "OK" or a short reason; exceptions become their message. dispatch reads
 * settings from SettingsUtil on every call and only logs outcomes, returning nothing.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import com.velvatro.eventreminder.data.EventEntity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.Date
import java.util.Properties
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.mail.AuthenticationFailedException
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * 联网推送：邮件（SMTP）、PushPlus（微信）、企业微信群机器人、WxPusher、钉钉群机器人。
 *
 * 每个 send* 成功返回 "OK"，失败返回简短中文原因，从不抛异常。
 * 全部阻塞式网络，必须在后台线程 / Dispatchers.IO 调用。
 */
object PushUtil {

    private const val TAG = "PushUtil"
    /**
     * Used as both the connect and the read timeout, in milliseconds, and also passed to SMTP as
     * its connection and I/O timeouts.
     */
    private const val TIMEOUT_MS = 15000
    private const val PUSHPLUS_URL = "http://www.pushplus.plus/send"
    private const val WXPUSHER_URL = "http://wxpusher.zjiecode.com/api/send/message"
    private const val WECOM_URL = "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key="

    private class Resp(val code: Int, val body: String)

    // 四个 HTTP 渠道共用：POST JSON，返回状态码与响应体（非 2xx 读错误流）。走系统默认代理设置。
    private fun postJson(url: String, json: JSONObject): Resp {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // getErrorStream can return null, in which case the body is an empty string rather
            // than an exception.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Resp(code, body)
        } finally {
            // disconnect runs in finally, so the connection is released even when writing or
            // reading throws; the exception still reaches post.
            conn.disconnect()
        }
    }

    private fun reason(t: Throwable): String = t.message ?: t.javaClass.simpleName

    // 发送并按业务码判定：响应 JSON 里 codeKey 等于 okCode 即成功，否则取 msgKey 作原因。
    private fun post(url: String, json: JSONObject, codeKey: String, okCode: Int, msgKey: String): String = try {
        val res = postJson(url, json)
        // A body that is not a JSON object yields null instead of throwing, so the when below can
        // report it.
        val obj = try { JSONObject(res.body) } catch (_: Throwable) { null }
        when {
            // A non-2xx status is reported first, even if the body parsed. For example, with
            // okCode 200, {"code":200} on HTTP 200 gives OK and {"code":500,"msg":"x"} gives x. A
            // missing code reads as Int.MIN_VALUE, which matches none of the okCodes used here.
            res.code !in 200..299 -> "HTTP ${res.code}"
            obj == null -> "返回内容无法解析（HTTP ${res.code}）"
            obj.optInt(codeKey, Int.MIN_VALUE) == okCode -> "OK"
            else -> obj.optString(msgKey).ifBlank { "返回码 ${obj.opt(codeKey)}" }
        }
    } catch (t: Throwable) {
        reason(t)
    }

    // 逗号分隔（中英文逗号均可），去空白、去空项
    private fun splitList(s: String): List<String> =
        s.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }

    /** SMTP 发信：465 走 SSL，其余端口在服务器支持时升级 STARTTLS；填了账号才登录。 */
    fun sendEmail(host: String, port: String, user: String, pass: String, to: String, subject: String, body: String): String {
        if (host.isBlank()) return "未填写 SMTP 服务器"
        val rcpt = to.replace('，', ',').replace(';', ',').trim()
        if (rcpt.isBlank()) return "未填写收件邮箱"
        val p = port.trim().ifBlank { "25" }
        if (p.toIntOrNull() == null) return "SMTP 端口无效：$p"
        return try {
            val auth = user.isNotBlank()
            val props = Properties().apply {
                put("mail.smtp.host", host.trim())
                put("mail.smtp.port", p)
                put("mail.smtp.auth", auth.toString())
                put("mail.smtp.connectiontimeout", TIMEOUT_MS.toString())
                put("mail.smtp.timeout", TIMEOUT_MS.toString())
                if (p == "465") put("mail.smtp.ssl.enable", "true") else put("mail.smtp.starttls.enable", "true")
            }
            val recipients = InternetAddress.parse(rcpt)
            // An address list that parses to nothing is treated like a blank one; recipients[0]
            // below needs at least one entry.
            if (recipients.isEmpty()) return "未填写收件邮箱"
            val msg = MimeMessage(Session.getInstance(props)).apply {
                // Without a login, the first recipient doubles as the sender address.
                setFrom(if (auth) InternetAddress(user.trim()) else recipients[0])
                setRecipients(Message.RecipientType.TO, recipients)
                setSubject(subject, "UTF-8")
                setText(body, "UTF-8")
                sentDate = Date()
            }
            // With auth it logs in with the trimmed user name but the password exactly as given.
            if (auth) Transport.send(msg, user.trim(), pass) else Transport.send(msg)
            "OK"
        } catch (e: AuthenticationFailedException) {
            "邮箱登录失败：${reason(e)}"
        } catch (t: Throwable) {
            reason(t)
        }
    }

    fun sendPushPlus(token: String, title: String, content: String): String {
        if (token.isBlank()) return "未填写 PushPlus token"
        val json = JSONObject().put("token", token.trim()).put("title", title).put("content", content)
        return post(PUSHPLUS_URL, json, "code", 200, "msg")
    }

    /** webhook 为完整地址；只填了 key 时按官方地址补全。 */
    fun sendWeCom(webhook: String, content: String): String {
        val w = webhook.trim()
        if (w.isEmpty()) return "未填写企业微信 Webhook 地址"
        // The scheme check ignores case; anything else counts as a bare key, which is URL-encoded
        // and appended to the fixed webhook prefix.
        val url = if (w.startsWith("http://", true) || w.startsWith("https://", true)) w
        else WECOM_URL + URLEncoder.encode(w, "UTF-8")
        val json = JSONObject().put("msgtype", "text").put("text", JSONObject().put("content", content))
        return post(url, json, "errcode", 0, "errmsg")
    }

    fun sendWxPusher(appToken: String, title: String, content: String, uids: String, topics: String): String {
        if (appToken.isBlank()) return "未填写 WxPusher appToken"
        val uidList = splitList(uids)
        val topicList = splitList(topics)
        if (uidList.isEmpty() && topicList.isEmpty()) return "未填写 WxPusher UID 或主题 ID"
        val topicIds = JSONArray()
        // The first topic id that is not a Long aborts the whole send with a message naming it;
        // for example, "12, x" returns before any request is made.
        for (t in topicList) topicIds.put(t.toLongOrNull() ?: return "WxPusher 主题 ID 不是数字：$t")
        val json = JSONObject()
            .put("appToken", appToken.trim())
            .put("content", content)
            .put("summary", title.take(100))
            .put("contentType", 1)
            .put("uids", JSONArray().apply { uidList.forEach { put(it) } })
            .put("topicIds", topicIds)
        // Success for this channel is business code 1000 rather than 200, with the reason in msg;
        // summary carries at most the first 100 characters of the title.
        return post(WXPUSHER_URL, json, "code", 1000, "msg")
    }

    /** 钉钉 markdown 消息；填了加签密钥时在 URL 上附 timestamp 与 sign。 */
    fun sendDingTalk(webhook: String, secret: String, title: String, markdown: String): String {
        var url = webhook.trim()
        if (url.isEmpty()) return "未填写钉钉 Webhook 地址"
        return try {
            // Signing runs only with a non-blank secret. The HMAC-SHA256 key is the trimmed
            // secret, and the signed text is the millisecond timestamp, a newline, then the secret
            // again.
            if (secret.isNotBlank()) {
                val s = secret.trim()
                val ts = System.currentTimeMillis()
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(s.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                val sign = Base64.getEncoder().encodeToString(mac.doFinal("$ts\n$s".toByteArray(Charsets.UTF_8)))
                // The Base64 signature is URL-encoded because it can contain +, / and =; the
                // separator is & when the webhook already has a query, else ?.
                url += (if ('?' in url) "&" else "?") + "timestamp=$ts&sign=" + URLEncoder.encode(sign, "UTF-8")
            }
            val md = JSONObject().put("title", title).put("text", markdown)
            post(url, JSONObject().put("msgtype", "markdown").put("markdown", md), "errcode", 0, "errmsg")
        } catch (t: Throwable) {
            // Also catches failures from the Mac setup above, so this sender returns a reason
            // instead of throwing.
            reason(t)
        }
    }

    fun hasAnyChannel(e: EventEntity): Boolean =
        e.notifyEmail || e.notifyWechat || e.notifyWebhook || e.notifyWxpusher || e.notifyDingtalk

    /**
     * 按事件勾选的渠道推送：渠道须在设置中启用且已配置，逐个发送并记日志。阻塞，不抛异常。
     */
    fun dispatch(context: Context, e: EventEntity, title: String, content: String, namePrefix: String = "提醒") {
        val c = context
        // Blank content falls back to the title for the mail, PushPlus and WxPusher bodies; WeCom
        // and DingTalk build their own text from title and content.
        val body = content.ifBlank { title }
        // Each channel is checked in the order flagged, enabled, configured. The checks and the
        // send are lambdas, so settings are read only for flagged channels, and any exception is
        // logged so one failing channel does not stop the next.
        fun channel(name: String, flagged: Boolean, enabled: () -> Boolean, configured: () -> Boolean, send: () -> String) {
            if (!flagged) return
            try {
                when {
                    !enabled() -> DebugLog.i(TAG, "$namePrefix「$title」$name：设置中已关闭，跳过")
                    !configured() -> DebugLog.w(TAG, "$namePrefix「$title」$name：未配置，跳过")
                    else -> {
                        val r = send()
                        if (r == "OK") DebugLog.i(TAG, "$namePrefix「$title」$name：推送成功")
                        else DebugLog.w(TAG, "$namePrefix「$title」$name：推送失败：$r")
                    }
                }
            } catch (t: Throwable) {
                DebugLog.w(TAG, "$namePrefix「$title」$name：推送失败：${reason(t)}")
            }
        }

        // Channels run one after another on the calling thread in this fixed order, so a slow
        // channel delays the ones after it.
        channel("邮件", e.notifyEmail, { SettingsUtil.mailEnable(c) },
            { SettingsUtil.smtpHost(c).isNotBlank() && SettingsUtil.mailTo(c).isNotBlank() }) {
            sendEmail(SettingsUtil.smtpHost(c), SettingsUtil.smtpPort(c), SettingsUtil.smtpUser(c),
                SettingsUtil.smtpPass(c), SettingsUtil.mailTo(c), title, body)
        }
        channel("PushPlus", e.notifyWechat, { SettingsUtil.pushplusEnable(c) },
            { SettingsUtil.pushplusToken(c).isNotBlank() }) {
            sendPushPlus(SettingsUtil.pushplusToken(c), title, body)
        }
        channel("企业微信", e.notifyWebhook, { SettingsUtil.wecomEnable(c) },
            { SettingsUtil.wecomWebhook(c).isNotBlank() }) {
            // The title is wrapped in 【】, and the content, when present, goes on the next line.
            sendWeCom(SettingsUtil.wecomWebhook(c), if (content.isBlank()) "【$title】" else "【$title】\n$content")
        }
        channel("WxPusher", e.notifyWxpusher, { SettingsUtil.wxpusherEnable(c) },
            { SettingsUtil.wxpusherAppToken(c).isNotBlank() }) {
            sendWxPusher(SettingsUtil.wxpusherAppToken(c), title, body,
                SettingsUtil.wxpusherUids(c), SettingsUtil.wxpusherTopics(c))
        }
        channel("钉钉", e.notifyDingtalk, { SettingsUtil.dingtalkEnable(c) },
            { SettingsUtil.dingtalkWebhook(c).isNotBlank() }) {
            // markdown 中单个换行不分段，按空行分隔
            val text = "### $title" + if (content.isBlank()) "" else "\n\n" + content.replace("\n", "\n\n")
            sendDingTalk(SettingsUtil.dingtalkWebhook(c), SettingsUtil.dingtalkSecret(c), title, text)
        }
    }
}
