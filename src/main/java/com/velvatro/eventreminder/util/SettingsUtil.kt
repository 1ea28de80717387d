/*
 * Keeps the app's push-channel, backup and server-sync settings in one private SharedPreferences
 * file. Values are read and written through the generic get/set/getBool/setBool helpers. Typed
 * accessors wrap those helpers with fixed keys and defaults: channel switches, remember and auto
 * sync default to on, while HTTPS and auto push default to off. Server helpers combine several
 * stored values: the password is returned only while remember is on, a non-empty token selects
 * token auth, and srvBaseUrl builds a URL from host, HTTPS flag and port. Excluded server ids live
 * in one newline-separated string.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import android.content.SharedPreferences

/** 推送渠道设置（SharedPreferences 存放）。 */
object SettingsUtil {
    /**
     * Single file name for every key below; renaming it makes all accessors stop finding
     * previously saved values.
     */
    private const val PREFS = "settings_prefs"

    const val KEY_SMTP_HOST = "smtp_host"
    const val KEY_SMTP_PORT = "smtp_port"
    const val KEY_SMTP_USER = "smtp_user"
    const val KEY_SMTP_PASS = "smtp_pass"
    const val KEY_MAIL_TO = "mail_to"
    const val KEY_PUSHPLUS_TOKEN = "pushplus_token"
    const val KEY_WECOM_WEBHOOK = "wecom_webhook"
    const val KEY_WXPUSHER_APP_TOKEN = "wxpusher_app_token"
    const val KEY_WXPUSHER_UIDS = "wxpusher_uids"
    const val KEY_WXPUSHER_TOPICS = "wxpusher_topic_ids"
    const val KEY_DINGTALK_WEBHOOK = "dingtalk_webhook"
    const val KEY_DINGTALK_SECRET = "dingtalk_secret"
    const val KEY_BACKUP_LAST = "backup_last"

    // 各渠道启用开关（默认开启）
    const val KEY_MAIL_ENABLE = "mail_enable"
    const val KEY_PUSHPLUS_ENABLE = "pushplus_enable"
    const val KEY_WECOM_ENABLE = "wecom_enable"
    const val KEY_WXPUSHER_ENABLE = "wxpusher_enable"
    const val KEY_DINGTALK_ENABLE = "dingtalk_enable"

    // 服务器同步
    const val KEY_SRV_HOST = "srv_host"
    const val KEY_SRV_PORT = "srv_port"
    const val KEY_SRV_HTTPS = "srv_https"
    const val KEY_SRV_USER = "srv_user"
    const val KEY_SRV_PASS = "srv_pass"
    const val KEY_SRV_REMEMBER = "srv_remember"
    const val KEY_SRV_AUTO = "srv_auto_sync"
    const val KEY_SRV_LAST_SYNC = "srv_last_sync"
    // 开放 API 令牌；填了就优先于账号密码
    const val KEY_SRV_TOKEN = "srv_token"
    // 自动推送（默认关）
    const val KEY_SRV_AUTO_PUSH = "srv_auto_push"
    // 多选排除的 serverId（换行分隔）
    const val KEY_SRV_EXCLUDED = "srv_excluded_ids"

    /**
     * The preferences are looked up by name on each call rather than cached in this object.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key and a stored null both come back as "", so callers test with isEmpty or
     * isNotBlank rather than for null.
     */
    fun get(c: Context, key: String) = prefs(c).getString(key, "") ?: ""
    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    fun set(c: Context, key: String, value: String) = prefs(c).edit().putString(key, value).apply()
    fun getBool(c: Context, key: String, def: Boolean) = prefs(c).getBoolean(key, def)
    fun setBool(c: Context, key: String, value: Boolean) = prefs(c).edit().putBoolean(key, value).apply()

    fun smtpHost(c: Context) = get(c, KEY_SMTP_HOST)
    fun smtpPort(c: Context) = get(c, KEY_SMTP_PORT)
    fun smtpUser(c: Context) = get(c, KEY_SMTP_USER)
    fun smtpPass(c: Context) = get(c, KEY_SMTP_PASS)
    fun mailTo(c: Context) = get(c, KEY_MAIL_TO)
    fun pushplusToken(c: Context) = get(c, KEY_PUSHPLUS_TOKEN)
    fun wecomWebhook(c: Context) = get(c, KEY_WECOM_WEBHOOK)
    fun wxpusherAppToken(c: Context) = get(c, KEY_WXPUSHER_APP_TOKEN)
    fun wxpusherUids(c: Context) = get(c, KEY_WXPUSHER_UIDS)
    fun wxpusherTopics(c: Context) = get(c, KEY_WXPUSHER_TOPICS)
    fun dingtalkWebhook(c: Context) = get(c, KEY_DINGTALK_WEBHOOK)
    fun dingtalkSecret(c: Context) = get(c, KEY_DINGTALK_SECRET)
    fun backupLast(c: Context) = get(c, KEY_BACKUP_LAST)

    fun mailEnable(c: Context) = getBool(c, KEY_MAIL_ENABLE, true)
    fun pushplusEnable(c: Context) = getBool(c, KEY_PUSHPLUS_ENABLE, true)
    fun wecomEnable(c: Context) = getBool(c, KEY_WECOM_ENABLE, true)
    fun wxpusherEnable(c: Context) = getBool(c, KEY_WXPUSHER_ENABLE, true)
    fun dingtalkEnable(c: Context) = getBool(c, KEY_DINGTALK_ENABLE, true)

    fun srvHost(c: Context) = get(c, KEY_SRV_HOST)
    fun srvPort(c: Context) = get(c, KEY_SRV_PORT)
    fun srvHttps(c: Context) = getBool(c, KEY_SRV_HTTPS, false)
    /**
     * Only the host decides whether the server counts as configured; port, credentials and token
     * are not checked.
     */
    fun serverConfigured(c: Context) = srvHost(c).isNotBlank()
    fun srvUser(c: Context) = get(c, KEY_SRV_USER)
    /**
     * With remember off this returns "" even if a password is still stored under KEY_SRV_PASS.
     */
    fun srvPass(c: Context) = if (getBool(c, KEY_SRV_REMEMBER, true)) get(c, KEY_SRV_PASS) else ""
    fun srvRemember(c: Context) = getBool(c, KEY_SRV_REMEMBER, true)
    fun srvAutoSync(c: Context) = getBool(c, KEY_SRV_AUTO, true)
    fun srvLastSync(c: Context) = get(c, KEY_SRV_LAST_SYNC)
    /**
     * Trimmed so that a whitespace-only token counts as empty and does not switch srvUseToken on.
     */
    fun srvToken(c: Context) = get(c, KEY_SRV_TOKEN).trim()
    fun srvAutoPush(c: Context) = getBool(c, KEY_SRV_AUTO_PUSH, false)
    /** 多选排除的 serverId 集合 */
    fun srvExcludedIds(c: Context): Set<String> =
        get(c, KEY_SRV_EXCLUDED).split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    /**
     * Rewrites the whole list: reads the current set, adds the id and joins with newlines; a
     * duplicate leaves the contents unchanged because the set drops it, and blank ids are ignored.
     */
    fun addSrvExcludedId(c: Context, serverId: String) {
        if (serverId.isBlank()) return
        set(c, KEY_SRV_EXCLUDED, (srvExcludedIds(c) + serverId).joinToString("\n"))
    }
    /**
     * Removing an id that is not in the list just writes back the same contents.
     */
    fun removeSrvExcludedId(c: Context, serverId: String) {
        if (serverId.isBlank()) return
        set(c, KEY_SRV_EXCLUDED, (srvExcludedIds(c) - serverId).joinToString("\n"))
    }
    /** true=令牌鉴权；false=账号密码 */
    fun srvUseToken(c: Context) = srvToken(c).isNotEmpty()
    /** 自动同步就绪：有令牌，或（记住密码且已存密码）可走账号登录 */
    fun srvAutoSyncReady(c: Context) = srvToken(c).isNotEmpty() ||
        (srvRemember(c) && get(c, KEY_SRV_PASS).isNotEmpty())

    /** 服务器根地址：地址自带协议时以其为准，否则按「使用 HTTPS」；端口设置优先于地址中的端口。 */
    fun srvBaseUrl(c: Context): String {
        val raw0 = srvHost(c).trim().trimEnd('/')
        if (raw0.isEmpty()) return ""
        var scheme = if (srvHttps(c)) "https" else "http"
        var rest = raw0
        when {
            // Case-insensitive prefix match, so a scheme written in the host overrides the HTTPS
            // switch; 8 and 7 are the lengths of the two prefixes.
            rest.startsWith("https://", true) -> { rest = rest.substring(8); scheme = "https" }
            rest.startsWith("http://", true) -> { rest = rest.substring(7); scheme = "http" }
        }
        // Everything from the first slash on is kept as a path and appended after host and port.
        val slash = rest.indexOf('/')
        val path = if (slash >= 0) rest.substring(slash) else ""
        val hostPort = if (slash >= 0) rest.substring(0, slash) else rest
        var host = hostPort
        var port = ""
        val colon = hostPort.indexOf(':')
        // Only the first colon splits host from port.
        if (colon >= 0) { host = hostPort.substring(0, colon); port = hostPort.substring(colon + 1).trim() }
        val portSetting = srvPort(c).trim()
        // A non-empty port setting wins over any port written in the host.
        if (portSetting.isNotEmpty()) port = portSetting
        val hp = if (port.isEmpty()) host else "$host:$port"
        return "$scheme://$hp$path"
    }
}
