/*
 * Shows and edits the app's server-sync, notification-channel and backup settings, moving values
 * between SettingsUtil and the bound views. Each action that reads a stored value calls
 * persistServer or persist first, so the helper it calls sees what is on screen now and not the
 * last saved value. Sync, connection and token tests, pushes and the statistics line run as
 * coroutines on lifecycleScope. Channel tests run on a plain Thread and post their result string
 * back to the UI thread. doSync can call itself again: with a verification code after an MFA
 * request, or with confirmMassDelete set to true after the user confirms a deletion.
 */
package com.velvatro.eventreminder.ui

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.databinding.ActivitySettingsBinding
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.ServerSync
import com.velvatro.eventreminder.util.SettingsUtil
import com.velvatro.eventreminder.util.SyncStatus
import com.velvatro.eventreminder.util.runSync
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 设置页：服务器同步、通知推送与数据备份配置。
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any bind method runs; every bind method, refreshSyncStats and
     * both persist methods use it, so none of them may be called before onCreate.
     */
    internal lateinit var binding: ActivitySettingsBinding

    /** 导出本地 JSON 备份（SAF 选保存位置）。 */
    private val jsonExportLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        CreateDocumentOf("application/json")
    ) { uri -> if (uri != null) lifecycleScope.launch { exportJsonToUri(uri) } }

    /** 选择本地 JSON 备份文件导入。 */
    private val jsonImportLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) lifecycleScope.launch { importJsonFile(uri) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated before bindServer, bindNotify and bindDataBackup, because
        // each one fills views through it right away.
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // bindServer ends by calling refreshSyncStats, which starts a coroutine that writes to
        // tvSyncStats; onResume starts a second refresh right after, so both may write the same
        // text.
        bindServer()
        bindNotify()
        bindDataBackup()

        // Saving writes both the server group and the channel group through persist, then closes
        // the screen.
        binding.btnSaveSettings.setOnClickListener { save() }
    }

    /** 数据备份：导出/导入本地 JSON 备份。 */
    private fun bindDataBackup() {
        // A blank value from backupLast leaves the status line empty instead of showing the label
        // with nothing after it.
        val last = SettingsUtil.backupLast(this)
        binding.tvBackupStatus.text = if (last.isBlank()) "" else "上次备份操作：$last"
        binding.btnExportJson.setOnClickListener {
            // The suggested file name carries the current epoch milliseconds, so two exports get
            // different names by default; the user can still rename it in the picker.
            jsonExportLauncher.launch("eventreminder_backup_${System.currentTimeMillis()}.json")
        }
        binding.btnImportJson.setOnClickListener {
            jsonImportLauncher.launch(arrayOf("application/json", "*/*"))
        }
    }

    // ===================== 与服务器双向同步 =====================

    private fun bindServer() {
        binding.etSrvHost.setText(SettingsUtil.srvHost(this))
        binding.etSrvPort.setText(SettingsUtil.srvPort(this))
        binding.swSrvHttps.isChecked = SettingsUtil.srvHttps(this)

        binding.etSrvToken.setText(SettingsUtil.srvToken(this))
        binding.etSrvUser.setText(SettingsUtil.srvUser(this))
        binding.swSrvRemember.isChecked = SettingsUtil.srvRemember(this)
        binding.swSrvAuto.isChecked = SettingsUtil.srvAutoSync(this)
        // The stored password is put back in the field only when "remember" is on; otherwise the
        // field stays empty.
        if (SettingsUtil.srvRemember(this)) {
            binding.etSrvPass.setText(SettingsUtil.get(this, "srv_pass"))
        }
        val last = SettingsUtil.srvLastSync(this)
        // The status line names the login mode picked by srvUseToken, then adds either a
        // first-sync hint (if no last-sync time is stored) or the last sync time.
        val mode = if (SettingsUtil.srvUseToken(this)) "设备令牌模式（免验证）" else "账号密码模式"
        binding.tvSrvStatus.text = if (last.isBlank()) "$mode · 尚未同步过。填写服务器地址后点「同步提醒」" else "$mode · 上次同步：$last"

        binding.swSrvAutoPush.isChecked = SettingsUtil.srvAutoPush(this)
        binding.btnSrvPush.setOnClickListener { pushPending() }

        binding.btnSrvTest.setOnClickListener { testServer() }
        binding.btnSrvTokenTest.setOnClickListener { testToken() }
        binding.btnSrvSync.setOnClickListener { doSync() }
        refreshSyncStats()
    }

    /**
     * Loads every event from the repository in a coroutine and shows the summary from
     * SyncStatus.stats. It runs after a push, after each sync whatever the outcome, and in
     * onResume.
     */
    internal fun refreshSyncStats() {
        lifecycleScope.launch {
            val evs = (application as App).repository.getAll()
            binding.tvSyncStats.text = SyncStatus.stats(evs).summary()
        }
    }

    private fun pushPending() {
        // Persisting before the host check makes the check see the host currently typed, not the
        // previously stored one.
        persistServer()
        if (SettingsUtil.srvHost(this).isBlank()) {
            Toast.makeText(this, "请先填写服务器地址", Toast.LENGTH_SHORT).show(); return
        }
        val dao = (application as App).database.eventDao()
        // Disabled while the push runs so a second tap cannot start an overlapping push; it is
        // re-enabled after pushPendingEvents returns.
        binding.btnSrvPush.isEnabled = false
        lifecycleScope.launch {
            // The button is enabled again only after pushPendingEvents returns, then the stats
            // line is refreshed to show the new pending counts.
            pushPendingEvents(dao)
            binding.btnSrvPush.isEnabled = true
            refreshSyncStats()
        }
    }

    /**
     * Trims every text field except the password, which is stored exactly as typed, so leading or
     * trailing spaces in a password are kept.
     */
    private fun persistServer() {
        SettingsUtil.set(this, "srv_host", binding.etSrvHost.text.toString().trim())
        SettingsUtil.set(this, "srv_port", binding.etSrvPort.text.toString().trim())
        SettingsUtil.setBool(this, "srv_https", binding.swSrvHttps.isChecked)
        SettingsUtil.set(this, "srv_token", binding.etSrvToken.text.toString().trim())
        SettingsUtil.set(this, "srv_user", binding.etSrvUser.text.toString().trim())
        SettingsUtil.setBool(this, "srv_remember", binding.swSrvRemember.isChecked)
        SettingsUtil.setBool(this, "srv_auto_sync", binding.swSrvAuto.isChecked)
        SettingsUtil.setBool(this, "srv_auto_push", binding.swSrvAutoPush.isChecked)
        SettingsUtil.set(this, "srv_pass", binding.etSrvPass.text.toString())
    }

    /** 校验设备令牌是否可用。 */
    private fun testToken() {
        persistServer()
        if (SettingsUtil.srvHost(this).isBlank()) {
            Toast.makeText(this, "请先填写服务器地址", Toast.LENGTH_SHORT).show(); return
        }
        // The token was trimmed in persistServer, so a token of only spaces is stored as "" and is
        // rejected here by isEmpty.
        if (SettingsUtil.srvToken(this).isEmpty()) {
            Toast.makeText(this, "请先填写设备令牌", Toast.LENGTH_SHORT).show(); return
        }
        binding.tvSrvStatus.text = "正在校验设备令牌…"
        lifecycleScope.launch {
            val r = ServerSync.testToken(this@SettingsActivity)
            // Newlines in the result message are turned into spaces so the whole message fits on
            // the single status line.
            binding.tvSrvStatus.text = r.message.replace("\n", " ")
            Toast.makeText(
                this@SettingsActivity,
                if (r.success) "令牌有效" else "令牌不可用",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun testServer() {
        persistServer()
        if (SettingsUtil.srvHost(this).isBlank()) {
            Toast.makeText(this, "请先填写服务器地址", Toast.LENGTH_SHORT).show(); return
        }
        binding.tvSrvStatus.text = "正在测试连接…"
        lifecycleScope.launch {
            val r = ServerSync.testConnection(this@SettingsActivity)
            binding.tvSrvStatus.text = r.message.replace("\n", " ")
            Toast.makeText(
                this@SettingsActivity,
                if (r.success) "连接正常" else "连接失败",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** @param mfa 二次验证码/恢复码（重试时填）；@param confirmMassDelete 是否确认全清空 */
    private fun doSync(mfa: String? = null, confirmMassDelete: Boolean = false) {
        // Persists first, so runSync and the checks below read the values currently on screen.
        persistServer()
        if (SettingsUtil.srvHost(this).isBlank()) {
            Toast.makeText(this, "请先填写服务器地址", Toast.LENGTH_SHORT).show(); return
        }
        // An account name is required only in password mode; in token mode a blank user passes.
        if (!SettingsUtil.srvUseToken(this) && SettingsUtil.srvUser(this).isBlank()) {
            Toast.makeText(this, "请填写登录账号，或改用「设备令牌」方式", Toast.LENGTH_SHORT).show(); return
        }
        val dao = (application as App).database.eventDao()
        // The sync button stays disabled until runSync returns, whatever the result, so a second
        // tap cannot start another sync while one is running.
        binding.btnSrvSync.isEnabled = false
        binding.tvSrvStatus.text = "正在同步…"
        lifecycleScope.launch {
            // The auto-push flag is read back from SettingsUtil, which persistServer has just
            // written from swSrvAutoPush.
            val r = runSync(this@SettingsActivity, mfa, dao, SettingsUtil.srvAutoPush(this@SettingsActivity), confirmMassDelete)
            binding.btnSrvSync.isEnabled = true
            refreshSyncStats()
            // The branches are checked in order, so an MFA request wins over a mass-delete
            // request, and both win over success.
            when {
                r.needMfa -> {
                    binding.tvSrvStatus.text = "该账号已开启二次验证，请输入动态验证码"
                    promptMfa()
                }
                // The dialog lists at most ten names. For example, with 13 pending deletions the
                // header says 13, ten bullets follow, then a line with "…". Confirming runs doSync
                // again with confirmMassDelete = true and no MFA code.
                r.needMassDeleteConfirm -> {
                    binding.tvSrvStatus.text = "服务器上的提醒为空，已暂停删除"
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("确认删除？")
                        .setMessage(
                            r.message +
                                "\n\n将要删除的本机提醒（共 ${r.pendingDeleteNames.size} 条）：\n" +
                                r.pendingDeleteNames.take(10).joinToString("\n") { "• $it" } +
                                if (r.pendingDeleteNames.size > 10) "\n…" else ""
                        )
                        .setPositiveButton("确认删除") { _, _ -> doSync(null, true) }
                        .setNegativeButton("取消", null)
                        .show()
                }
                // After a successful sync, alarms are rebuilt only from the repository's enabled
                // events, so imported, changed or removed reminders match the schedule.
                r.success -> {
                    // 同步导入/更新/删除了提醒 → 重排闹钟
                    val enabled = (application as App).repository.getEnabled()
                    AlarmScheduler.rescheduleAll(this@SettingsActivity, enabled)
                    val last = SettingsUtil.srvLastSync(this@SettingsActivity)
                    binding.tvSrvStatus.text = "${r.message.replace("\n", " ")}（$last）"
                    // 执行结果弹窗
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("同步成功")
                        .setMessage("${r.message}\n服务器共有 ${r.total} 条提醒")
                        .setPositiveButton(
                            if (r.dirtyCount > 0) "继续：选择要推送的改动" else "好"
                        ) { _, _ -> if (r.dirtyCount > 0) PushPrompt.show(this@SettingsActivity) }
                        .show()
                }
                else -> {
                    // Failures show the message twice: flattened to one line in the status text,
                    // and in full, with line breaks, in the dialog.
                    binding.tvSrvStatus.text = r.message.replace("\n", " ")
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("同步失败")
                        .setMessage(r.message)
                        .setPositiveButton("知道了", null)
                        .show()
                }
            }
        }
    }

    /**
     * The 20-character limit leaves room for recovery codes longer than the 6-digit code. An empty
     * entry only shows a toast and does not retry; a non-empty code starts doSync again with that
     * code.
     */
    private fun promptMfa() {
        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            filters = arrayOf(InputFilter.LengthFilter(20))
            hint = "6 位动态验证码 / 恢复码"
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(this)
            .setTitle("二次验证")
            .setMessage(
                "账号已开启 TOTP 二次验证，请输入验证器上的 6 位验证码（也可填恢复码）。\n\n" +
                "提示：改用「设备令牌」方式可永久免去这一步 —— 在服务器网页端「设备令牌」生成后填到上方输入框即可。"
            )
            .setView(editText)
            .setPositiveButton("验证并同步") { _, _ ->
                val code = editText.text.toString().trim()
                if (code.isEmpty()) { Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show() }
                else doSync(code)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ===================== 通知渠道推送 =====================

    private fun bindNotify() {
        // Fills every channel field and switch from SettingsUtil; nothing is written back until
        // persist runs.
        binding.etSmtpHost.setText(SettingsUtil.smtpHost(this))
        binding.etSmtpPort.setText(SettingsUtil.smtpPort(this))
        binding.etSmtpUser.setText(SettingsUtil.smtpUser(this))
        binding.etSmtpPass.setText(SettingsUtil.smtpPass(this))
        binding.etMailTo.setText(SettingsUtil.mailTo(this))
        binding.etPushplus.setText(SettingsUtil.pushplusToken(this))
        binding.etWecom.setText(SettingsUtil.wecomWebhook(this))
        binding.etWxpusherToken.setText(SettingsUtil.wxpusherAppToken(this))
        binding.etWxpusherUids.setText(SettingsUtil.wxpusherUids(this))
        binding.etWxpusherTopics.setText(SettingsUtil.wxpusherTopics(this))
        binding.etDingtalkWebhook.setText(SettingsUtil.dingtalkWebhook(this))
        binding.etDingtalkSecret.setText(SettingsUtil.dingtalkSecret(this))
        binding.swMailEnable.isChecked = SettingsUtil.mailEnable(this)
        binding.swPushplusEnable.isChecked = SettingsUtil.pushplusEnable(this)
        binding.swWecomEnable.isChecked = SettingsUtil.wecomEnable(this)
        binding.swWxpusherEnable.isChecked = SettingsUtil.wxpusherEnable(this)
        binding.swDingtalkEnable.isChecked = SettingsUtil.dingtalkEnable(this)

        // 各渠道单独测试（网络请求放后台线程，避免主线程阻塞）
        binding.btnTestMail.setOnClickListener {
            // Each test persists all settings first, because the SendTest* helper gets only the
            // context and timestamp and must read its channel values from storage.
            persist()
            // The timestamp is taken on the main thread when the button is tapped, before the
            // background thread starts.
            val now = timestamp()
            runTest("邮件") { SendTestEmail(this, now)() }
        }
        binding.btnTestPushplus.setOnClickListener {
            persist()
            val now = timestamp()
            runTest("微信推送") { SendTestPushPlus(this, now)() }
        }
        binding.btnTestWecom.setOnClickListener {
            persist()
            val now = timestamp()
            runTest("企业微信推送") { SendTestWeCom(this, now)() }
        }
        binding.btnTestWxpusher.setOnClickListener {
            persist()
            val now = timestamp()
            runTest("WxPusher推送") { SendTestWxPusher(this, now)() }
        }
        binding.btnTestDingtalk.setOnClickListener {
            persist()
            val now = timestamp()
            runTest("钉钉推送") { SendTestDingTalk(this, now)() }
        }
    }

    /**
     * Uses the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone; a new formatter is
     * made on each call.
     */
    internal fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(Date())

    /** 后台线程执行测试并把结果回到主线程展示。标签 label 用于弹窗标题/Toast。 */
    private fun runTest(label: String, block: () -> String) {
        // The block runs on a new Thread. Any Throwable becomes a result string: its message, or
        // its simple class name if the message is null. So showTestResult always gets a string.
        Toast.makeText(this, "正在测试$label…", Toast.LENGTH_SHORT).show()
        Thread {
            val result = try { block() } catch (t: Throwable) { t.message ?: t.javaClass.simpleName }
            // Posting through runOnUiThread lets the result create a Toast or a dialog, which must
            // happen on the main thread.
            runOnUiThread { showTestResult(result, label) }
        }.start()
    }

    private fun showTestResult(result: String, label: String) {
        // Only the exact string "OK" counts as success; any other text, including an error message
        // from runTest, opens the failure dialog with that text.
        if (result == "OK") {
            Toast.makeText(this, "$label 测试成功，请查看接收端", Toast.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("$label 测试失败")
                .setMessage(result)
                .setPositiveButton("知道了", null)
                .show()
        }
    }

    /**
     * Calls persistServer first, so any test or save also stores the server fields; SMTP password
     * is stored untrimmed, the other text fields trimmed.
     */
    private fun persist() {
        persistServer()
        SettingsUtil.set(this, "smtp_host", binding.etSmtpHost.text.toString().trim())
        SettingsUtil.set(this, "smtp_port", binding.etSmtpPort.text.toString().trim())
        SettingsUtil.set(this, "smtp_user", binding.etSmtpUser.text.toString().trim())
        SettingsUtil.set(this, "smtp_pass", binding.etSmtpPass.text.toString())
        SettingsUtil.set(this, "mail_to", binding.etMailTo.text.toString().trim())
        SettingsUtil.set(this, "pushplus_token", binding.etPushplus.text.toString().trim())
        SettingsUtil.set(this, "wecom_webhook", binding.etWecom.text.toString().trim())
        SettingsUtil.set(this, "wxpusher_app_token", binding.etWxpusherToken.text.toString().trim())
        SettingsUtil.set(this, "wxpusher_uids", binding.etWxpusherUids.text.toString().trim())
        SettingsUtil.set(this, "wxpusher_topic_ids", binding.etWxpusherTopics.text.toString().trim())
        SettingsUtil.set(this, "dingtalk_webhook", binding.etDingtalkWebhook.text.toString().trim())
        SettingsUtil.set(this, "dingtalk_secret", binding.etDingtalkSecret.text.toString().trim())
        SettingsUtil.setBool(this, "mail_enable", binding.swMailEnable.isChecked)
        SettingsUtil.setBool(this, "pushplus_enable", binding.swPushplusEnable.isChecked)
        SettingsUtil.setBool(this, "wecom_enable", binding.swWecomEnable.isChecked)
        SettingsUtil.setBool(this, "wxpusher_enable", binding.swWxpusherEnable.isChecked)
        SettingsUtil.setBool(this, "dingtalk_enable", binding.swDingtalkEnable.isChecked)
    }

    /**
     * Persists every field before finishing; leaving by the Up arrow instead does not persist
     * anything.
     */
    private fun save() {
        persist()
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Refreshes the stats each time the screen comes back to the foreground, so the counts match
     * the current database contents.
     */
    override fun onResume() { super.onResume(); refreshSyncStats() }

    /**
     * Closes the screen without calling persist, so field edits that no action has already saved
     * are dropped.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
