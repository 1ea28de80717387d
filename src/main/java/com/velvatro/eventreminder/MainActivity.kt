/*
 * Main screen: it shows the reminder list from the repository's flow, turns away unlicensed use,
 * and routes each row action into local updates, alarm changes and server deletes. onCreate checks
 * the license first and may finish before any view is bound. Otherwise it wires the adapter,
 * collects events, reschedules enabled alarms, refreshes the trial label, asks for notification
 * permission and may start an automatic sync. confirmMassDelete picks a delete dialog by
 * pendingDelete and serverId, and deleteEvent then either removes the row locally or tries the
 * server first, falling back to a pendingDelete mark; manual sync turns its result into one of
 * four dialogs.
 */
package com.velvatro.eventreminder

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.databinding.ActivityMainBinding
import com.velvatro.eventreminder.ui.ActivationActivity
import com.velvatro.eventreminder.ui.AddEditEventActivity
import com.velvatro.eventreminder.ui.CreateDocumentOf
import com.velvatro.eventreminder.ui.EventAdapter
import com.velvatro.eventreminder.ui.PushPrompt
import com.velvatro.eventreminder.ui.SettingsActivity
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.BackupUtil
import com.velvatro.eventreminder.util.LicenseUtil
import com.velvatro.eventreminder.util.ServerSync
import com.velvatro.eventreminder.util.SettingsUtil
import com.velvatro.eventreminder.util.runSync
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after the license check passes, so code that reads it depends on onCreate
     * having gone past that early return.
     */
    lateinit var binding: ActivityMainBinding
    lateinit var adapter: EventAdapter
    /**
     * Resolved on first use, which happens inside callbacks and coroutines started after the
     * application object exists.
     */
    private val repo by lazy { (application as App).repository }

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the activity is started; a denial only shows a toast and is not asked again here.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) Toast.makeText(this, "未授予通知权限，提醒可能无法弹出", Toast.LENGTH_SHORT).show()
    }

    /**
     * The callback receives null when the user cancels the picker, and in that case nothing is
     * written.
     */
    private val excelExportLauncher = registerForActivityResult(
        CreateDocumentOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        )
    ) { uri ->
        if (uri != null) {
            lifecycleScope.launch {
                try {
                    // The events are read when the write happens, so the count in the toast equals
                    // the rows that were exported.
                    val list = repo.getAll()
                    val bytes = BackupUtil.exportToExcel(list)
                    // use closes the stream after the write, even if the write throws; a null stream
                    // reaches the failure toast like a write error.
                    contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw Exception("无法写入文件")
                    Toast.makeText(this@MainActivity, "已导出 ${list.size} 条到 Excel 文件", Toast.LENGTH_SHORT).show()
                } catch (ex: Exception) {
                    Toast.makeText(this@MainActivity, "Excel 导出失败：${ex.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private val excelImportLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            lifecycleScope.launch {
                try {
                    // The whole file is read into memory; a null stream is turned into an
                    // exception so it reaches the same failure toast as a parse error.
                    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw Exception("无法读取文件")
                    val items = BackupUtil.importFromExcel(bytes)
                    var count = 0
                    // If an insert or schedule throws partway, the rows already inserted stay, and
                    // the user sees only the failure toast, not the partial count.
                    items.forEach { e ->
                        val newId = repo.insert(e.copy(id = 0))
                        AlarmScheduler.schedule(this@MainActivity, e.copy(id = newId))
                        count++
                    }
                    Toast.makeText(this@MainActivity, "已导入 $count 条", Toast.LENGTH_SHORT).show()
                } catch (ex: Exception) {
                    Toast.makeText(this@MainActivity, "Excel 导入失败：${ex.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, before the canUseApp decision.
        LicenseUtil.ensureFirstLaunch(this)

        if (!LicenseUtil.canUseApp(this)) {
            // The "force" extra goes to the activation screen; finish plus return stops here, so
            // the layout and binding are never set up.
            startActivity(Intent(this, ActivationActivity::class.java).putExtra("force", true))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        title = "事件提醒"

        adapter = EventAdapter(
            onItemClick = { e -> startActivity(Intent(this, AddEditEventActivity::class.java).putExtra("event_id", e.id)) },
            onToggle = { e, enabled ->
                lifecycleScope.launch {
                    // Only events with a serverId get localDirty set and a fresh localUpdatedAt;
                    // for a local-only event (serverId blank) both fields keep their old values,
                    // and only enabled changes.
                    val hasServer = e.serverId.isNotBlank()
                    repo.update(e.copy(
                        enabled = enabled,
                        localDirty = if (hasServer) true else e.localDirty,
                        localUpdatedAt = if (hasServer) System.currentTimeMillis() else e.localUpdatedAt
                    ))
                    // Enabling schedules from a copy with enabled = true, because e still holds
                    // the old state; disabling needs only the id.
                    if (enabled) AlarmScheduler.schedule(this@MainActivity, e.copy(enabled = true))
                    else AlarmScheduler.cancel(this@MainActivity, e.id)
                }
            },
            onDelete = { e -> confirmDelete(e) }
        )

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.fabAdd.setOnClickListener { startActivity(Intent(this, AddEditEventActivity::class.java)) }
        binding.ivSyncCloud.setOnClickListener { syncFromServer() }

        lifecycleScope.launch {
            // collectLatest drops work for an older list when a newer one arrives; an empty list
            // shows the empty view instead of the rows.
            repo.allEvents.collectLatest { list ->
                adapter.submitList(list)
                binding.emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        // Every enabled event is rescheduled on each creation, including recreation after a
        // configuration change.
        lifecycleScope.launch { AlarmScheduler.rescheduleAll(this@MainActivity, repo.getEnabled()) }
        updateTrialStatus()
        requestNotificationPermission()
        // 启动时按设置自动从服务器同步一次
        autoSyncIfNeeded()
    }

    /**
     * The order of the checks decides the dialog: pendingDelete comes first, so a marked event
     * gets the retry dialog even when no server is configured.
     */
    private fun confirmDelete(e: EventEntity) {
        // 已标记「待删除」的提醒：说明上次没能从服务器删掉，需要单独给用户处理
        if (e.pendingDelete) {
            AlertDialog.Builder(this)
                .setTitle("待删除的提醒")
                .setMessage(
                    "「${e.title}」已标记为「待删除」，但上次没能从服务器删掉。\n\n" +
                    "· 立即重试：现在再试着删掉服务器上这一条\n" +
                    "· 取消删除标记：保留这条提醒，恢复正常提醒"
                )
                .setPositiveButton("立即重试") { _, _ -> deleteEvent(e, alsoServer = true) }
                .setNeutralButton("取消删除标记") { _, _ ->
                    lifecycleScope.launch {
                        // Clearing the mark also forces enabled to true, whatever the event's
                        // state was before it was marked.
                        repo.update(e.copy(enabled = true, pendingDelete = false))
                        AlarmScheduler.schedule(this@MainActivity, e.copy(enabled = true, pendingDelete = false))
                        Toast.makeText(this@MainActivity, "已取消删除，提醒已恢复", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("关闭", null)
                .show()
            return
        }
        // 来自服务器（有 serverId、且已配置服务器）：询问同时删服务器，或只删本地
        if (e.serverId.isNotBlank() && SettingsUtil.serverConfigured(this)) {
            AlertDialog.Builder(this)
                .setTitle("删除提醒")
                .setMessage(
                    "「${e.title}」来自服务器。\n" +
                    "是否同时删除服务器上的这一条？\n\n" +
                    "· 本地和服务器都删：服务器删不掉时会标记「待删除」，下次同步自动重试\n" +
                    "· 仅删本机：服务器保留，并记住「不再同步这条」，下次同步不会拉回来"
                )
                .setPositiveButton("本地和服务器都删") { _, _ -> deleteEvent(e, alsoServer = true) }
                .setNegativeButton("仅删本机") { _, _ -> deleteEvent(e, alsoServer = false) }
                .setNeutralButton("取消", null)
                .show()
            return
        }
        // 其余情况直接删本地
        deleteEvent(e, alsoServer = false)
    }

    private fun deleteEvent(e: EventEntity, alsoServer: Boolean) {
        lifecycleScope.launch {
            // The alarm is cancelled on every path first, so an event that stays behind as
            // pendingDelete after a failed server delete no longer fires.
            AlarmScheduler.cancel(this@MainActivity, e.id)
            if (!alsoServer) {
                // 仅删本机：服务器保留，记录排除表，下次同步不会再拉回来
                if (e.serverId.isNotBlank()) {
                    // The exclusion is recorded only when a serverId exists; a local-only event is
                    // simply deleted.
                    SettingsUtil.addSrvExcludedId(this@MainActivity, e.serverId)
                }
                repo.delete(e)
                Toast.makeText(this@MainActivity, "已在本机删除（服务器保留）", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // 同时删服务器
            val r = ServerSync.deleteOnServer(this@MainActivity, e.serverId)
            // On success, the serverId is removed from the exclusion list because the row is now
            // gone on both sides. On failure, the row is kept, localDirty is cleared and
            // pendingDelete is set.
            if (r.success) {
                SettingsUtil.removeSrvExcludedId(this@MainActivity, e.serverId)
                repo.delete(e)
                Toast.makeText(this@MainActivity, "已删除（本机与服务器）", Toast.LENGTH_SHORT).show()
            } else {
                // 服务器暂时删不掉 → 不本地删，改标记「待删除」，下次同步自动重试
                repo.update(e.copy(
                    localDirty = false,
                    pendingDelete = true
                ))
                Toast.makeText(
                    this@MainActivity,
                    "服务器暂时删不掉（${r.message.replace("\n", " ")}）\n" +
                    "这条已标记为「待删除」，下次同步会自动重试",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** 按设置自动从服务器同步。需开启「自动同步」且已配置服务器。 */
    private fun autoSyncIfNeeded() {
        // Three gates, checked in order; if any is false, the method returns without starting a
        // coroutine. The third gate, srvAutoSyncReady, is not named in the doc comment above.
        if (!SettingsUtil.srvAutoSync(this)) return
        if (!SettingsUtil.serverConfigured(this)) return
        if (!SettingsUtil.srvAutoSyncReady(this)) return
        lifecycleScope.launch {
            // Automatic sync never confirms a mass delete. If the result asks for that
            // confirmation, nothing is shown, because only changed-data success and needMfa
            // produce feedback below.
            val r = runSync(
                this@MainActivity, null,
                (application as App).database.eventDao(),
                autoPush = SettingsUtil.srvAutoPush(this@MainActivity), confirmMassDelete = false
            )
            // A success with added, updated and deleted all 0 neither reschedules alarms nor shows
            // a toast, so a quiet launch stays quiet.
            if (r.success && (r.added > 0 || r.updated > 0 || r.deleted > 0)) {
                AlarmScheduler.rescheduleAll(this@MainActivity, repo.getEnabled())
                Toast.makeText(this@MainActivity, "已从服务器同步：" + r.message.replace("\n", " "), Toast.LENGTH_SHORT).show()
            } else if (r.needMfa) {
                Toast.makeText(
                    this@MainActivity,
                    "服务器要求二次验证，建议在「设置 → 服务器同步」里改用设备令牌免验证",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The mass-delete dialog calls this method again with confirmMassDelete = true, which runs a
     * complete second sync instead of resuming the first one.
     */
    private fun syncFromServer(confirmMassDelete: Boolean = false) {
        if (!SettingsUtil.serverConfigured(this)) {
            AlertDialog.Builder(this)
                .setTitle("尚未配置服务器")
                .setMessage("请先在「设置 → 服务器同步」里填写服务器地址，并填入设备令牌或账号密码。")
                .setPositiveButton("去设置") { _, _ -> startActivity(Intent(this, SettingsActivity::class.java)) }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        Toast.makeText(this, "正在从服务器同步…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val r = runSync(
                this@MainActivity, null,
                (application as App).database.eventDao(),
                confirmMassDelete = confirmMassDelete,
                autoPush = SettingsUtil.srvAutoPush(this@MainActivity)
            )
            // Branch order matters: needMfa wins over needMassDeleteConfirm, and both win over
            // !success, so a result with several flags shows only the first matching dialog.
            when {
                r.needMfa -> {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("需要二次验证")
                        .setMessage("该账号已开启二次验证。\n建议到「设置 → 服务器同步」改用「设备令牌」方式，之后就不必每次输入验证码。")
                        .setPositiveButton("去设置") { _, _ -> startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
                        .setNegativeButton("取消", null)
                        .show()
                }
                r.needMassDeleteConfirm -> {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("确认删除？")
                        .setMessage(
                            r.message + "\n\n将要删除的本机提醒（共 ${r.pendingDeleteNames.size} 条）：\n" +
                            r.pendingDeleteNames.take(10).joinToString("\n") { "· $it" } +
                            (if (r.pendingDeleteNames.size > 10) "\n…" else "")
                        )
                        .setPositiveButton("确认删除") { _, _ -> syncFromServer(confirmMassDelete = true) }
                        .setNegativeButton("取消", null)
                        .show()
                }
                !r.success -> {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("同步失败").setMessage(r.message)
                        .setPositiveButton("知道了", null).show()
                }
                else -> {
                    // Alarms are rebuilt from the enabled events after any successful manual sync,
                    // whatever the counts.
                    AlarmScheduler.rescheduleAll(this@MainActivity, repo.getEnabled())
                    val msg = r.message + "\n服务器共有 ${r.total} 条提醒"
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("同步成功")
                        .setMessage(msg)
                        .setPositiveButton(if (r.dirtyCount > 0) "继续：选择要推送的改动" else "好") { _, _ ->
                            if (r.dirtyCount > 0) PushPrompt.show(this@MainActivity)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * The license state is read again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        updateTrialStatus()
    }

    private fun updateTrialStatus() {
        val tv = binding.tvTrialStatus
        if (LicenseUtil.isActivated(this)) {
            tv.text = ""
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = LicenseUtil.statusText(this)
            tv.setTextColor(ContextCompat.getColor(this, R.color.textSecondary))
        }
    }

    private fun requestNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU); on earlier
        // versions this request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // All items use order 0, so they appear in the order they are added; onOptionsItemSelected
        // matches these same literal ids.
        menu.add(0, 5, 0, "导出Excel")
        menu.add(0, 6, 0, "导入Excel")
        menu.add(0, 7, 0, "设置")
        menu.add(0, 8, 0, "从服务器同步")
        menu.add(0, 3, 0, "授权激活")
        menu.add(0, 4, 0, "关于")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        8 -> { syncFromServer(); true }
        7 -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        3 -> { startActivity(Intent(this, ActivationActivity::class.java)); true }
        4 -> {
            // The status text is read when the dialog opens, so it matches the current license
            // state.
            val status = LicenseUtil.statusText(this)
            AlertDialog.Builder(this)
                .setTitle("关于")
                .setMessage(
                    "事件提醒 v2.8\n" +
                    "版权 Example Studio 所有\n\n" +
                    "开发者微信：example_dev\n" +
                    "授权状态：$status\n" +
                    "试用期：30 天（自首次启动起算）\n\n" +
                    "服务器同步：支持设备令牌免验证。\n" +
                    "每条提醒右下角显示同步状态：\n" +
                    "「本地」仅存本机不上传、「待推送」等待写入服务器、\n" +
                    "「已同步」两端一致、「待删除」服务器删除待重试。\n" +
                    "服务器删除会同步到本机；本机改动默认需手动确认后才回写服务器。"
                )
                .setPositiveButton("确定", null)
                .show()
            true
        }
        // The suggested name includes the current time in milliseconds, so repeated exports
        // propose different file names.
        5 -> { excelExportLauncher.launch("eventreminder_${System.currentTimeMillis()}.xlsx"); true }
        6 -> { excelImportLauncher.launch(arrayOf(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel", "*/*")); true }
        else -> super.onOptionsItemSelected(item)
    }
}
