/*
 * Connects the app to a reminder server's REST API: it pulls the server's reminders into the local
 * EventDao, pushes locally changed rows back, and deletes reminders on the server. Each public
 * entry point switches to Dispatchers.IO and first calls prepare to get a Session. That session
 * holds either a device token or, after a password login with an optional MFA code, a cookie
 * session plus a CSRF value. Every HTTP call then goes through request, which adds the matching
 * auth header for that call. sync maps each server item with mapToEntity, merges it into the
 * database while leaving dirty rows alone, removes stale reconciled rows, and can push dirty rows
 * through pushEntity. The remaining helpers convert repeat strings, possibly lunar YYYY-MM-DD
 * dates, times and Python-style weekday numbers to and from EventEntity fields.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import com.nlf.calendar.Lunar
import com.nlf.calendar.Solar
import com.velvatro.eventreminder.data.EventDao
import com.velvatro.eventreminder.data.EventEntity
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务器同步：调用"事件提醒"服务器的 REST API，
 * 把服务器上的提醒合并进本地，并支持把本地改动推送回服务器。
 *
 * 本地未同步的改动（脏行）推给服务器：有 serverId→PUT 覆盖；无 serverId→POST 创建，
 * 推送成功立即 markSynced / 回填 serverId。
 *
 * 全部阻塞式网络，必须在 Dispatchers.IO 调用（挂起函数内部已切线程）。
 *
 * 优先用设备令牌鉴权（无需账号密码/二次验证码）；也支持账号密码登录（开启二次验证的账号需输入验证码）。
 */
object ServerSync {

    /**
     * Used for both the connect timeout and the read timeout, so each phase of one request may
     * wait up to this many milliseconds.
     */
    private const val TIMEOUT_MS = 15000

    /**
     * The raw outcome of one HTTP call. body is empty when the server sent no readable stream, and
     * callers always check code before trusting body.
     */
    class Resp(val code: Int, val body: String)

    // 会话：每次请求的鉴权凭据（令牌或 CSRF）显式按参数传入；登录一次拿到的 Session 在本次操作内复用。
    class Session(val base: String, val token: String?, val csrf: String?)

    /**
     * Replaces the process-wide default cookie handler with a fresh in-memory store that accepts
     * every cookie. Login, the MFA step and the /api/me call then share one cookie jar, and
     * cookies from any earlier login are no longer used.
     */
    private fun newCookieSession() {
        CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
    }

    // 兼容自签名 https：绕过证书校验，跳过域名校验。
    private fun trustAll(): SSLContext {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        return ctx
    }

    // 每次按需建连，用显式传入的 (token, csrf) 鉴权。
    // 注意：不自动跟随重定向，重定向按返回码交给调用方处理。
    internal fun request(method: String, url: String, session: Session?, jsonBody: JSONObject? = null): Resp {
        // Opens a new connection for every call and disconnects it in the finally block even when
        // writing or reading throws. Network exceptions are not caught here and reach the caller.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn is HttpsURLConnection) {
                conn.sslSocketFactory = trustAll().socketFactory
                conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // A 3xx reply, such as a plain-HTTP port that redirects, comes back as its code
            // instead of being followed. login and explain turn 300..399 into a hint to enable
            // HTTPS.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")

            val token = session?.token
            val csrf = session?.csrf

            // A non-empty token is sent on every method and takes precedence over CSRF. An empty
            // token counts as no token.
            if (!token.isNullOrEmpty()) {
                conn.setRequestProperty("X-API-Token", token)
            }
            // The CSRF header is added only for state-changing methods and only in password mode,
            // so GET calls never carry it.
            if (token.isNullOrEmpty() && csrf != null && listOf("POST", "PUT", "DELETE", "PATCH").contains(method)) {
                conn.setRequestProperty("X-CSRFToken", csrf)
            }

            if (jsonBody != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written as UTF-8 JSON before responseCode is read, and reading
                // responseCode is what completes the request.
                conn.outputStream.use { it.write(jsonBody.toString().toByteArray(Charsets.UTF_8)) }
            }

            val code = conn.responseCode
            // 2xx replies are read from inputStream and all others from errorStream. errorStream
            // can be null, and the elvis turns that into an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Resp(code, body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any body that is not a JSON object, such as an HTML page, an array or empty text, yields
     * null. Callers report that as an unexpected server reply.
     */
    private fun parseObj(body: String): JSONObject? = try { JSONObject(body) } catch (_: Throwable) { null }

    // === 登录相关 ===
    private fun login(base: String, user: String, pass: String): SyncResult {
        val url = "$base/api/login"
        val data = JSONObject().apply { put("username", user); put("password", pass) }
        val res = request("POST", url, null, data)

        // Checked before parsing because a redirect usually has no JSON body.
        if (res.code in 300..399) {
            return SyncResult(false, "服务器把请求重定向了（HTTP ${res.code}）\n" +
                "该服务器大概只提供 HTTPS，请在设置里打开「使用 HTTPS」")
        }
        val obj = parseObj(res.body)
            ?: return SyncResult(false, "登录失败：服务器返回异常（HTTP ${res.code}）\n请确认地址/端口指向的是「事件提醒」服务器端")
        // success must be true before mfa_required is read, so a server that asks for MFA also has
        // to report success true. A blank server message falls back to text that includes the HTTP
        // code.
        if (!obj.optBoolean("success", false)) {
            val msg = obj.optString("message").ifBlank { "登录失败（HTTP ${res.code}）" }
            return SyncResult(false, msg)
        }
        if (obj.optBoolean("mfa_required", false)) {
            return SyncResult(false, "该账号已开启二次验证", needMfa = true)
        }
        return SyncResult(true, "登录成功")
    }

    /**
     * Sends only the trimmed code. It relies on the cookie stored by the login just made in the
     * same cookie jar, so no newCookieSession call may happen between login and this call.
     */
    private fun loginMfa(base: String, code: String): SyncResult {
        val url = "$base/api/login/mfa"
        val data = JSONObject().apply { put("code", code.trim()) }
        val res = request("POST", url, null, data)
        val obj = parseObj(res.body)
            ?: return SyncResult(false, "验证失败：服务器返回异常（HTTP ${res.code}）")
        if (!obj.optBoolean("success", false)) {
            val msg = obj.optString("message").ifBlank { "验证码无效或已过期" }
            return SyncResult(false, msg)
        }
        return SyncResult(true, "验证通过")
    }

    /**
     * Issues a GET with no session headers and relies only on cookies. It returns the csrf_token
     * field, or an empty string when the body is not JSON or the field is missing.
     */
    private fun fetchCsrf(base: String): String {
        val res = request("GET", "$base/api/me", null)
        val obj = parseObj(res.body)
        return obj?.optString("csrf_token") ?: ""
    }

    // 准备可复用的会话：优先设备令牌；否则账号密码登录（必要时二次验证）。
    sealed interface Prepared {
        data class Ready(val session: Session) : Prepared
        data class Failed(val message: String, val needMfa: Boolean = false) : Prepared
    }

    // 将会话失效/登录/地址类失败映射为中文原因，避免只抛 401/403 让用户看不懂。
    internal fun explain(context: Context, code: Int, stage: String): String = when {
        code == 401 && SettingsUtil.srvUseToken(context) ->
            "设备令牌无效或已被吊销。\n请到服务器网页端「设备令牌」重新生成一枚，填到 App 设置里。"
        code == 401 -> "会话被服务器拒绝（401），请核对账号密码。"
        code == 403 && SettingsUtil.srvUseToken(context) ->
            "该设备令牌是「只读」权限，无法修改或删除服务器上的数据。\n请到服务器网页端重新生成一枚「读写」权限的令牌再试。"
        code == 403 -> "服务器拒绝了本次操作（403），可能是 CSRF 校验或权限不足。"
        code in 300..399 -> "服务器要求跳转（HTTP $code），该服务器大概只提供 HTTPS，请在设置里打开「使用 HTTPS」。"
        code == 404 -> "${stage}失败（404）：地址/端口可能指向了其它服务。"
        else -> "${stage}失败（HTTP $code）"
    }

    /**
     * Checks run in a fixed order: base URL, then token, then user, then password. A non-empty
     * token returns at once with no network call and a null csrf. Otherwise the flow is cookie
     * reset, login, optional MFA, and finally a CSRF fetch.
     */
    internal fun prepare(context: Context, mfaCode: String?): Prepared {
        val base = SettingsUtil.srvBaseUrl(context)
        if (base.isBlank()) {
            return Prepared.Failed("请先在设置里填写服务器地址")
        }
        val token = SettingsUtil.srvToken(context)
        if (token.isNotEmpty()) {
            // 设备令牌免登录、免验证码：后续仅作 X-API-Token 鉴权
            return Prepared.Ready(Session(base, token, null))
        }
        // 未填设备令牌：走账号密码登录
        val user = SettingsUtil.srvUser(context).trim()
        if (user.isBlank()) {
            return Prepared.Failed(
                buildString {
                    append("请填写登录账号与密码；\n")
                    append("若账号开了二次验证，建议改用「设备令牌」免验证码方式。")
                }
            )
        }
        val pass = SettingsUtil.get(context, "srv_pass")
        if (pass.isBlank()) {
            return Prepared.Failed("密码为空：请填写密码，或改用「设备令牌」方式（无需每次输入验证码）。")
        }
        // Must come before login so that the login, MFA and /api/me calls share one fresh cookie
        // jar.
        newCookieSession()
        // A network exception during login becomes a Failed result with the exception message or
        // its class name.
        val r = try { login(base, user, pass) } catch (t: Throwable) {
            return Prepared.Failed("连接失败：${t.message ?: t.javaClass.simpleName}")
        }
        // With MFA required and no code given, the result asks the UI for a code. The retry runs
        // prepare again, which repeats the password login before sending the code.
        if (r.needMfa) {
            if (mfaCode.isNullOrBlank()) {
                return Prepared.Failed(r.message, needMfa = true)
            }
            val mr = loginMfa(base, mfaCode)
            if (!mr.success) return Prepared.Failed(mr.message)
        } else if (!r.success) {
            return Prepared.Failed(r.message)
        }
        // In password mode the session has a null token, so request authenticates later calls with
        // the cookie plus the X-CSRFToken header.
        return Prepared.Ready(Session(base, null, fetchCsrf(base)))
    }

    // === 公开 API：连接测试、同步、推送 ===

    data class SyncResult(
        val success: Boolean,
        val message: String,
        val needMfa: Boolean = false,
        val added: Int = 0,
        val updated: Int = 0,
        val deleted: Int = 0,
        val total: Int = 0,
        val dirtyCount: Int = 0,
        val pushed: Int = 0,
        val purged: Int = 0,
        val purgeFailed: Int = 0,
        val needMassDeleteConfirm: Boolean = false,
        val pendingDeleteNames: List<String> = emptyList(),
    )

    /** 测试连接/登录（不写库）。 */
    suspend fun testConnection(context: Context): SyncResult = withContext(Dispatchers.IO) {
        /**
         * Writes nothing to the database. Token mode probes /api/reminders, login mode probes
         * /api/me, and the log label follows the same choice.
         */
        when (val p = prepare(context, null)) {
            is Prepared.Failed -> SyncResult(
                false, if (p.needMfa) "请到设置里填写登录验证码" else p.message, needMfa = p.needMfa
            )
            is Prepared.Ready -> {
                val base = p.session.base
                val (url, log) = if (p.session.token != null) {
                    "$base/api/reminders" to "测试连接（令牌）"
                } else {
                    "$base/api/me" to "测试连接（登录）"
                }
                // return@withContext leaves the whole coroutine block, so a thrown exception
                // becomes a failure result instead of propagating.
                val res = try { request("GET", url, p.session) } catch (t: Throwable) {
                    return@withContext SyncResult(false, "连接失败：${t.message ?: t.javaClass.simpleName}")
                }
                if (res.code !in 200..299) {
                    val reason = explain(context, res.code, "校验")
                    DebugLog.w("SRV", "$log：$reason")
                    SyncResult(false, reason)
                } else {
                    DebugLog.i("SRV", "连接成功 $base")
                    SyncResult(true, "连接成功")
                }
            }
        }
    }

    /** 不登录、不存账号，在线校验设置里的设备令牌是否有效。 */
    suspend fun testToken(context: Context): SyncResult = withContext(Dispatchers.IO) {
        // Skips prepare entirely and checks only the base URL and token settings, so the username
        // and password are never read here.
        val base = SettingsUtil.srvBaseUrl(context)
        if (base.isBlank()) return@withContext SyncResult(false, "请先填写服务器地址")
        val token = SettingsUtil.srvToken(context)
        if (token.isBlank()) return@withContext SyncResult(false, "请先填写设备令牌")
        // 用令牌拉取事件列表验证有效性——GET 读操作，不受只读令牌影响
        val res = try { request("GET", "$base/api/reminders", Session(base, token, null)) } catch (t: Throwable) {
            return@withContext SyncResult(false, "连接失败：${t.message ?: t.javaClass.simpleName}")
        }
        if (res.code !in 200..299) {
            SyncResult(false, explain(context, res.code, "令牌校验"))
        } else {
            val obj = parseObj(res.body)
            // Reads the reminders key when it is present, otherwise items. A non-JSON body, or a
            // key whose value is not an array, still reports the token as valid with 0 reminders.
            val list = when {
                obj == null -> null
                obj.has("reminders") -> obj.optJSONArray("reminders")
                else -> obj.optJSONArray("items")
            }
            val count = list?.length() ?: 0
            SyncResult(true, "令牌有效（读到 $count 条提醒）")
        }
    }

    /**
     * 双向同步。先拉服务器快照合并（未同步的本地行不被覆盖或删除），
     * 再按 autoPush 把**仍标脏**的改动推给服务器；pushChanges 为单独推送、不再拉取的入口。
     * 已绑 serverId 的只 PUT 更新，不会 POST 新建成重复。
     */
    suspend fun sync(
        context: Context,
        dao: EventDao,
        mfaCode: String? = null,
        confirmMassDelete: Boolean = false,
        autoPush: Boolean = false,
    ): SyncResult = withContext(Dispatchers.IO) {
        // An MFA prompt is reworded to point at the settings field, while other failures pass
        // their message through unchanged.
        val session = when (val p = prepare(context, mfaCode)) {
            is Prepared.Failed -> return@withContext SyncResult(
                false, if (p.needMfa) "请到设置里填写登录验证码" else p.message, needMfa = p.needMfa
            )
            is Prepared.Ready -> p.session
        }
        // Wrapped in run so every early return@run still reaches the stampLastSync check.
        // Exceptions thrown by request inside this block are not caught and leave sync.
        val r = run {
            // 拉取服务器快照
            val res = request("GET", "${session.base}/api/reminders", session)
            if (res.code !in 200..299) return@run SyncResult(false, explain(context, res.code, "拉取"))
            val obj = parseObj(res.body)
                ?: return@run SyncResult(false, "拉取失败：服务器返回异常（HTTP ${res.code}）")
            // With neither key present the list is treated as empty. Every clean reconciled local
            // row then becomes stale, and the mass-delete confirmation below is triggered.
            val arr = obj.optJSONArray("reminders") ?: obj.optJSONArray("items") ?: JSONArray()
            val remote = LinkedHashMap<String, EventEntity>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Items without an id are skipped, and so are items that mapToEntity rejects. A
                // repeated id keeps the last item's data at the first item's position in the map.
                val sid = item.optString("id").trim()
                if (sid.isEmpty()) continue
                mapToEntity(item, sid)?.let { remote[sid] = it }
            }

            // 合并：新增服务器独有的；未标脏的本地行以服务器为准更新
            val locals = dao.getAll()
            val bySid = locals.filter { it.serverId.isNotBlank() }.associateBy { it.serverId }
            var added = 0
            var updated = 0
            for ((sid, remoteEntity) in remote) {
                val local = bySid[sid]
                if (local == null) {
                    dao.insert(remoteEntity)
                    added++
                } else if (!local.localDirty) {
                    val merged = remoteEntity.copy(id = local.id)
                    if (merged != local) {
                        dao.update(merged)
                        updated++
                    }
                }
            }

            // 服务器已不存在、且本地无未同步改动的已对账行 → 删除
            val stale = locals.filter { it.serverId.isNotBlank() && !it.localDirty && it.serverId !in remote }
            // Example: the server returns 0 items and 3 clean synced rows exist, so the result
            // asks for confirmation with those 3 titles. An empty remote means no inserts or
            // updates ran, so declining leaves the database untouched.
            if (stale.isNotEmpty() && remote.isEmpty() && !confirmMassDelete) {
                return@run SyncResult(
                    false, "服务器上没有任何提醒，确认后将删除本地 ${stale.size} 条已同步的提醒",
                    needMassDeleteConfirm = true, pendingDeleteNames = stale.map { it.title }
                )
            }
            for (local in stale) dao.delete(local)

            // 推送仍标脏的本地改动
            var pushed = 0
            if (autoPush) {
                // The database is read again so that this pass sees the merge's writes. pushEntity
                // is called without context, so failures are only not counted, and the loop goes
                // on.
                for (e in dao.getAll().filter { it.localDirty }) {
                    if (pushEntity(session, dao, e) == null) pushed++
                }
            }
            // Counts rows that are still dirty after the optional push, so rows whose push failed
            // stay in this number.
            val dirtyCount = dao.getAll().count { it.localDirty }
            SyncResult(
                true, "同步完成：新增 $added，修改 $updated，删除 ${stale.size}",
                added = added, updated = updated, deleted = stale.size, total = remote.size,
                dirtyCount = dirtyCount, pushed = pushed
            )
        }
        // The last-sync time is written only for a successful sync, including one that pushed
        // nothing.
        if (r.success) stampLastSync(context)
        r
    }

    /** 单独把本地未同步改动推给服务器（不重新拉取）。 */
    suspend fun pushChanges(context: Context, dao: EventDao, ids: List<Long>, mfaCode: String? = null): SyncResult =
        withContext(Dispatchers.IO) {
            val session = when (val p = prepare(context, mfaCode)) {
                is Prepared.Failed -> return@withContext SyncResult(
                    false, if (p.needMfa) "请到设置里填写登录验证码" else p.message, needMfa = p.needMfa
                )
                is Prepared.Ready -> p.session
            }
            var pushed = 0
            var firstError: String? = null
            // Ids with no matching row are ignored, and listed rows are pushed whether or not they
            // are marked dirty.
            val targets = dao.getAll().filter { it.id in ids }
            for (e in targets) {
                // context is passed so that 401 and 403 failures come back as explained text. The
                // loop keeps pushing after a failure and remembers only the first error.
                val err = pushEntity(session, dao, e, context)
                if (err == null) pushed++ else if (firstError == null) firstError = err
            }
            if (firstError == null) {
                SyncResult(true, "已推送 $pushed 条", pushed = pushed)
            } else {
                // Example: 3 targets with one failure give pushed 2 and dirtyCount 1, with the
                // first error in the message.
                SyncResult(false, "推送失败：$firstError", dirtyCount = targets.size - pushed, pushed = pushed)
            }
        }

    /**
     * error is null on success. newServerId is set only by a create whose reply carried an id.
     * code is 0 for exceptions and for 2xx replies without a success flag, so explain is never
     * applied to those.
     */
    private class PushOutcome(val error: String?, val newServerId: String? = null, val code: Int = 0)

    /** 把单条提醒推给服务器：已绑 serverId→PUT 更新；未绑→POST 创建并回填 id。返回错误信息，成功为 null。 */
    internal suspend fun pushEntity(session: Session, dao: EventDao, e: EventEntity, context: Context? = null): String? {
        /**
         * A bound serverId always selects PUT, so a row already on the server is never POSTed
         * again as a duplicate.
         */
        val out = if (e.serverId.isNotBlank()) pushUpdate(session, e) else pushCreate(session, e)
        /**
         * Only 401 and 403 are rewritten, and only when a context was given. Every other error
         * string is returned as produced.
         */
        out.error?.let { return if (context != null && (out.code == 401 || out.code == 403)) explain(context, out.code, "推送") else it }
        val newId = out.newServerId
        /**
         * A create whose reply has an id calls attachServerId. Updates, and creates whose reply
         * has no id, call markSynced with the current time, which leaves serverId blank in the
         * second case.
         */
        if (newId != null) dao.attachServerId(e.id, newId) else dao.markSynced(e.id, System.currentTimeMillis())
        return null
    }

    // 删除服务器上的提醒；网络/服务器错误返回 false。
    internal fun deleteRemote(session: Session, sid: String): Boolean {
        // A 404 reply also counts as success. Any exception returns false instead of propagating.
        if (sid.isBlank()) return true // 从未同步过的本地记录，本来就不在服务器上，删除视作成功
        return try {
            val res = request("DELETE", "${session.base}/api/reminders/$sid", session, null)
            // 404 视作已不存在（视同删除成功）
            res.code in 200..299 || res.code == 404
        } catch (_: Throwable) { false }
    }

    private fun pushUpdate(session: Session, e: EventEntity): PushOutcome {
        return try {
            val res = request("PUT", "${session.base}/api/reminders/${e.serverId}", session, entityToPayload(e))
            // Success needs both a 2xx code and a JSON body with success true.
            val success = res.code in 200..299 && parseObj(res.body)?.optBoolean("success", false) == true
            if (success) {
                PushOutcome(null)
            } else if (res.code in 200..299) {
                // A 2xx reply without confirmation uses the server's message, or a fallback when
                // that is blank, and keeps code 0.
                val m = (parseObj(res.body)?.optString("message") ?: "").ifBlank { "服务器未确认成功" }
                PushOutcome(m)
            } else {
                PushOutcome("HTTP ${res.code}", code = res.code)
            }
        } catch (ex: Throwable) { PushOutcome(ex.message ?: ex.javaClass.simpleName) }
    }
    private fun pushCreate(session: Session, e: EventEntity): PushOutcome {
        return try {
            val res = request("POST", "${session.base}/api/reminders", session, entityToPayload(e))
            val obj = parseObj(res.body)
            // On failure the server's non-blank message is preferred over HTTP n. The code is
            // still attached, so pushEntity can replace a 401 or 403 message with explained text.
            if (res.code in 200..299 && obj?.optBoolean("success", false) == true) {
                // The new id is read from the nested reminder object. A missing or blank id yields
                // null.
                val sid = obj.optJSONObject("reminder")?.optString("id").takeIf { !it.isNullOrBlank() }
                PushOutcome(null, sid)
            } else {
                PushOutcome(obj?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${res.code}", code = res.code)
            }
        } catch (ex: Throwable) { PushOutcome(ex.message ?: ex.javaClass.simpleName) }
    }

    /** 把本地删除同步到服务器（按 serverId；无 serverId 则无需删）。 */
    suspend fun deleteOnServer(context: Context, serverId: String): SyncResult = withContext(Dispatchers.IO) {
        // A blank serverId means nothing exists on the server, so the call succeeds without
        // preparing a session.
        if (serverId.isBlank()) return@withContext SyncResult(true, "无需同步")
        // No MFA code is passed, so an account that needs one fails here with the login message.
        val session = when (val p = prepare(context, null)) {
            is Prepared.Failed -> return@withContext SyncResult(false, p.message)
            is Prepared.Ready -> p.session
        }
        DebugLog.i("SRV", "删除同步 现存serverId=${serverId}")
        // deleteRemote already turns its own exceptions into false, so this only logs failures
        // outside it, such as building the URL. Any failure yields ok false.
        val ok = runCatching { deleteRemote(session, serverId) }.onFailure {
                DebugLog.e("SRV", "删除同步失败 ${it.message ?: it.javaClass.simpleName}", it)
            }.getOrDefault(false)
        SyncResult(ok, if (ok) "已从服务器删除" else "服务器仍存在（删除失败，可重建）")
    }

    /** 拉取某 serverId 在服务器上的**当前**提醒载荷。 */
    suspend fun fetchServerReminderRaw(context: Context, serverId: String): JSONObject? = withContext(Dispatchers.IO) {
        // Returns null on every failure path: prepare failing, a non-2xx code, a non-JSON body or
        // an exception.
        val session = when (val p = prepare(context, null)) {
            is Prepared.Failed -> return@withContext null
            is Prepared.Ready -> p.session
        }
        runCatching {
            val res = request("GET", "${session.base}/api/reminders/$serverId", session)
            if (res.code !in 200..299) return@runCatching null
            val obj = parseObj(res.body) ?: return@runCatching null
            // Prefers a nested reminder object and otherwise returns the whole body.
            obj.optJSONObject("reminder") ?: obj
        }.getOrNull()
    }

    // === 工具 ===

    internal fun stampLastSync(context: Context) {
        // Stores a minute-precision local-time string under srv_last_sync.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
        SettingsUtil.set(context, "srv_last_sync", ts)
    }

    // 服务器 repeat 字符串 ↔ 本地 recurType（1..15）
    private fun repeatToType(key: String): Int = when (key.trim().lowercase(Locale.ROOT)) {
        "daily" -> EventEntity.RECUR_DAILY
        "every_2days" -> EventEntity.RECUR_EVERY_2_DAYS
        "every_3days" -> EventEntity.RECUR_EVERY_3_DAYS
        "every_4days" -> EventEntity.RECUR_EVERY_4_DAYS
        "every_5days" -> EventEntity.RECUR_EVERY_5_DAYS
        "workday" -> EventEntity.RECUR_WORKDAY
        "weekly" -> EventEntity.RECUR_WEEKLY
        "biweekly" -> EventEntity.RECUR_EVERY_2_WEEKS
        "monthly" -> EventEntity.RECUR_MONTHLY
        "bimonthly" -> EventEntity.RECUR_EVERY_2_MONTHS
        "quarterly" -> EventEntity.RECUR_QUARTERLY
        "four_monthly" -> EventEntity.RECUR_EVERY_4_MONTHS
        "five_monthly" -> EventEntity.RECUR_EVERY_5_MONTHS
        "half_yearly" -> EventEntity.RECUR_HALF_YEARLY
        "yearly" -> EventEntity.RECUR_YEARLY
        else -> EventEntity.RECUR_ONCE  // none / 未知 → 不循环（0 为无循环）
    }
    /**
     * The inverse of repeatToType. RECUR_ONCE and any unknown type become none, which maps back to
     * RECUR_ONCE, so every listed type survives a round trip.
     */
    private fun typeToRepeat(type: Int): String = when (type) {
        EventEntity.RECUR_DAILY -> "daily"
        EventEntity.RECUR_EVERY_2_DAYS -> "every_2days"
        EventEntity.RECUR_EVERY_3_DAYS -> "every_3days"
        EventEntity.RECUR_EVERY_4_DAYS -> "every_4days"
        EventEntity.RECUR_EVERY_5_DAYS -> "every_5days"
        EventEntity.RECUR_WORKDAY -> "workday"
        EventEntity.RECUR_WEEKLY -> "weekly"
        EventEntity.RECUR_EVERY_2_WEEKS -> "biweekly"
        EventEntity.RECUR_MONTHLY -> "monthly"
        EventEntity.RECUR_EVERY_2_MONTHS -> "bimonthly"
        EventEntity.RECUR_QUARTERLY -> "quarterly"
        EventEntity.RECUR_EVERY_4_MONTHS -> "four_monthly"
        EventEntity.RECUR_EVERY_5_MONTHS -> "five_monthly"
        EventEntity.RECUR_HALF_YEARLY -> "half_yearly"
        EventEntity.RECUR_YEARLY -> "yearly"
        else -> "none"
    }

    // 把 (年,月,日) 归一到日历零点毫秒，用作提醒日期
    private fun calendarOf(y: Int, m: Int, d: Int): Long =
        Calendar.getInstance().apply {
            // clear() resets the hour, minute, second and millisecond fields, so the result is
            // exact midnight in the default time zone. The month argument is 1-based and becomes
            // Calendar's 0-based month.
            clear()
            set(y, m - 1, d, 0, 0, 0)
        }.timeInMillis

    /** 把服务器 YYYY-MM-DD（按 is_lunar 决定阳历/农历）解析为本地日历零点毫秒。 */
    private fun parseBaseDate(dateStr: String, isLunar: Boolean): Long? {
        if (dateStr.isBlank()) return null
        // Parts after the third are ignored. A non-numeric part returns null, and mapToEntity then
        // skips the item.
        val parts = dateStr.trim().split("-")
        if (parts.size < 3) return null
        val py = parts[0].toIntOrNull() ?: return null
        val pm = parts[1].toIntOrNull() ?: return null
        val pd = parts[2].toIntOrNull() ?: return null
        if (isLunar) {
            try {
                // The lunar Y-M-D is converted to its solar date. If the conversion throws, the
                // same three numbers are read as a solar date instead.
                val solar = Lunar.fromYmd(py, pm, pd).solar
                return calendarOf(solar.year, solar.month, solar.day)
            } catch (_: Throwable) {
                // 农历日期无法换算：回退当作阳历
            }
        }
        // Calendar is lenient by default, so 2024-02-30 rolls over to 1 March 2024 rather than
        // failing.
        return calendarOf(py, pm, pd)
    }

    /** 把本地 baseDate（按 isLunar 选历）格式化为服务器 YYYY-MM-DD。 */
    private fun formatServerDate(e: EventEntity): String {
        val cal = Calendar.getInstance().apply { timeInMillis = e.baseDate }
        return if (e.isLunar) {
            // The stored solar baseDate is converted back to a lunar date, the inverse of
            // parseBaseDate. abs strips any sign on the lunar month, so the server always receives
            // a positive month.
            val lunar = Solar.fromDate(cal.time).lunar
            String.format("%04d-%02d-%02d", lunar.year, abs(lunar.month), lunar.day)
        } else {
            String.format(
                "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
        }
    }

    // "HH:MM[:SS]" → (hour, minute)
    private fun parseTime(timeStr: String): Pair<Int, Int> {
        // A blank string gives 09:00, non-numeric parts fall back to 9 and 0, values are clamped,
        // and seconds are dropped. For example 25:70 gives (23, 59) and 08:30:15 gives (8, 30).
        val t = timeStr.trim().ifBlank { "09:00" }
        val parts = t.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 9
        val m = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        return h to m
    }

    // 周位映射：calendar dow（1=周日..7=周六） ↔ python weekday（0=周一..6=周日）。
    private fun calDowToPy(calDow: Int): Int = (calDow + 5) % 7
    /**
     * Example: Python 0, Monday, gives ((0+1)%7)+1 = 2, and Python 6, Sunday, gives (7%7)+1 = 1.
     */
    private fun pyToCalDow(py: Int): Int = ((py + 1) % 7) + 1

    // === 本地 EventEntity → 服务器 payload（供推送同步） ===

    private fun entityToPayload(e: EventEntity): JSONObject {
        val p = JSONObject()
        p.put("title", e.title)
        p.put("description", e.content)
        p.put("date", formatServerDate(e))
        p.put("time", String.format("%02d:%02d", e.hour, e.minute))
        p.put("repeat", typeToRepeat(e.recurType))
        p.put("is_lunar", e.isLunar)
        // advanceMinutes and snoozeMinutes are comma-separated strings, and only their first
        // integer is sent, with defaults of 0 and 30.
        p.put("advance_minutes", firstInt(e.advanceMinutes, 0))
        p.put("auto_extend_minutes", firstInt(e.snoozeMinutes, 30))
        p.put("email_notify", e.notifyEmail)
        p.put("pushplus_notify", e.notifyWechat)
        p.put("wecom_notify", e.notifyWebhook)
        p.put("wxpusher_notify", e.notifyWxpusher)
        p.put("dingtalk_notify", e.notifyDingtalk)
        // 每周/双周 → 推回星期（本地掩码位0=周日..6=周六，映射回 python：0=周一..6=周日）
        val weekdays = JSONArray()
        if ((e.recurType == EventEntity.RECUR_WEEKLY || e.recurType == EventEntity.RECUR_EVERY_2_WEEKS) && !e.isLunar) {
            // Bit i stands for Calendar weekday i+1. Example: recurArg 2 (bit 1, Monday) sends
            // [0]. Lunar events and every other repeat type send an empty array.
            for (i in 0..6) if (e.recurArg and (1 shl i) != 0) weekdays.put(calDowToPy(i + 1))
        }
        p.put("weekdays", weekdays)
        return p
    }

    // 取逗号串里第一个整数，取不到给默认
    private fun firstInt(csv: String, def: Int): Int {
        // Example: "abc, 15,30" returns 15, while a string with no integers returns def.
        for (s in csv.split(',')) {
            val v = s.trim().toIntOrNull()
            if (v != null) return v
        }
        return def
    }

    // === 服务器 reminder 对象 → 本地 EventEntity ===

    private fun buildRecurArg(type: Int, baseCal: Calendar, isLunar: Boolean, serverWeekdays: JSONArray?): Int = when (type) {
        // Example: server weekdays [0, 4] (Monday, Friday) become Calendar days 2 and 6, which set
        // bits 1 and 5, so the mask is 34. Out-of-range entries are ignored. Lunar events ignore
        // the server's list, and an empty mask falls back to the base date's weekday.
        EventEntity.RECUR_WEEKLY, EventEntity.RECUR_EVERY_2_WEEKS -> { // 每周/双周：优先用服务器返回的星期（0=周一..6=周日），否则用基准日星期
            var mask = 0
            if (!isLunar && serverWeekdays != null) {
                for (k in 0 until serverWeekdays.length()) {
                    val py = serverWeekdays.optInt(k, -1)
                    if (py in 0..6) mask = mask or (1 shl (pyToCalDow(py) - 1))   // python→calendar dow 再按 DAY_OF_WEEK-1 位号编码
                }
            }
            if (mask == 0) mask = (1 shl (baseCal.get(Calendar.DAY_OF_WEEK) - 1))
            mask
        }
        in EventEntity.RECUR_MONTHLY..EventEntity.RECUR_HALF_YEARLY -> { // 每月/双月/季度/四月/五月/半年：按基准日的月中日
            if (isLunar) abs(Solar.fromDate(baseCal.time).lunar.day)
            else baseCal.get(Calendar.DAY_OF_MONTH)
        }
        // Example: solar 5 March is stored as 305. For lunar dates the month's sign is removed
        // first.
        EventEntity.RECUR_YEARLY -> { // 每年：本地以 MMDD 存月日（历随 is_lunar）
            if (isLunar) {
                val lunar = Solar.fromDate(baseCal.time).lunar
                abs(lunar.month) * 100 + lunar.day
            } else {
                (baseCal.get(Calendar.MONTH) + 1) * 100 + baseCal.get(Calendar.DAY_OF_MONTH)
            }
        }
        else -> 0
    }

    /** 把服务器 reminder JSON 映射为本地 EventEntity；title 空、日期非法则返回 null（跳过）。 */
    internal fun mapToEntity(o: JSONObject, serverId: String): EventEntity? {
        // The title is trimmed, and a blank title or an unparseable date drops the item.
        val title = o.optString("title").trim()
        if (title.isEmpty()) return null

        val isLunar = o.optBoolean("is_lunar", false)
        val baseDate = parseBaseDate(o.optString("date"), isLunar) ?: return null
        val (hour, minute) = parseTime(o.optString("time"))
        val recurType = repeatToType(o.optString("repeat"))

        // A Calendar is rebuilt from baseDate so that buildRecurArg can read its weekday and day
        // of month.
        val cal = Calendar.getInstance().apply { timeInMillis = baseDate }
        val weekdays = o.optJSONArray("weekdays")
        val recurArg = buildRecurArg(recurType, cal, isLunar, weekdays)

        // enabled is the inverse of done. A non-positive advance or snooze value is stored as "0",
        // and a missing auto_extend_minutes becomes "30". syncToServer is true, localDirty is
        // false and serverId is set, so inserted or merged rows count as already reconciled.
        return EventEntity(
            title = title,
            content = o.optString("description"),
            enabled = !o.optBoolean("done", false),
            hour = hour,
            minute = minute,
            baseDate = baseDate,
            isLunar = isLunar,
            recurType = recurType,
            recurArg = recurArg,
            advanceMinutes = o.optInt("advance_minutes", 0).let { if (it > 0) it.toString() else "0" },
            snoozeMinutes = o.optInt("auto_extend_minutes", 30).let { if (it > 0) it.toString() else "0" },
            notifyEmail = o.optBoolean("email_notify", false),
            notifyWechat = o.optBoolean("pushplus_notify", false),
            notifyWebhook = o.optBoolean("wecom_notify", false),
            notifyWxpusher = o.optBoolean("wxpusher_notify", false),
            notifyDingtalk = o.optBoolean("dingtalk_notify", false),
            syncToServer = true,
            localDirty = false,
            serverId = serverId,
        )
    }
}
