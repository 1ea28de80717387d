/*
 * Reads the repository list, serializes it with BackupUtil and writes the JSON as UTF-8 to the
 * chosen Uri. On success it saves a count-and-time status under backup_last and shows it; any
 * exception instead puts the error message in the status view and a long toast.
 */
package com.velvatro.eventreminder.ui

import android.net.Uri
import android.widget.Toast
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.util.BackupUtil
import com.velvatro.eventreminder.util.SettingsUtil

/** JSON 导出到用户选定的 Uri */
internal suspend fun SettingsActivity.exportJsonToUri(uri: Uri) {
    try {
        val repo = (application as App).repository
        val list = repo.getAll()
        val json = BackupUtil.exportToJson(list)
        // use closes the stream even if write throws; a null stream fails like a write error.
        contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            ?: throw Exception("无法写入文件")
        val status = "已导出 ${list.size} 条（${timestamp()}）"
        // Saved before the view is updated, so a failure here skips the on-screen success text and
        // lands in the catch.
        SettingsUtil.set(this, "backup_last", status)
        binding.tvBackupStatus.text = status
        Toast.makeText(this, "已导出 ${list.size} 条到所选文件", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        binding.tvBackupStatus.text = "导出失败：${e.message}"
        Toast.makeText(this, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
