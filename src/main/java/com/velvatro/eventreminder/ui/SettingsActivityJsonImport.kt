/*
 * Imports a JSON backup from a URI into the repository, schedules each event's alarm, and reports
 * the count or the error in the UI.
 */
package com.velvatro.eventreminder.ui

import android.net.Uri
import android.widget.Toast

import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.BackupUtil

/** JSON 导入：读取备份并逐条插入（id 留 0，让 Room 自增新行、不复用其它事件的 id），
 *  并按新 id 设置闹钟。
 */
internal suspend fun SettingsActivity.importJsonFile(uri: Uri) {
    try {
        // A null stream from the resolver is turned into an exception so the catch block reports
        // it.
        val text = contentResolver.openInputStream(uri)?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: throw Exception("无法读取文件")
        val events = BackupUtil.importFromJson(text)
        var n = 0
        for (e in events) {
            val newId = (application as App).repository.insert(e.copy(id = 0))
            AlarmScheduler.schedule(this, e.copy(id = newId))
            // Counts only completed inserts; a failure mid-loop keeps earlier rows but reports
            // only the error.
            n++
        }
        binding.tvBackupStatus.text = "已导入 $n 条（${timestamp()}）"
        Toast.makeText(this, "已导入 $n 条", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        binding.tvBackupStatus.text = "导入失败：${e.message}"
        Toast.makeText(this, "导入失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
