/*
 * Pushes dirty, non-deleted events and pending uploads to the server, then re-enables the push
 * button, updates status and stats, and shows a result dialog.
 */
package com.velvatro.eventreminder.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

import com.velvatro.eventreminder.data.EventDao
import com.velvatro.eventreminder.util.ServerSync

/** 推送「待推送」事件到服务器，并按结果提示。
 *  需二次验证时不报错，而是提示改用设备令牌方式。
 */
internal suspend fun SettingsActivity.pushPendingEvents(dao: EventDao) {
    val toPush = (dao.getDirty().filter { !it.pendingDelete } + dao.getPendingUpload())
        .distinctBy { it.id }.map { it.id }
    if (toPush.isEmpty()) {
        // Enabled here too, since this path returns before the push.
        binding.btnSrvPush.isEnabled = true
        Toast.makeText(this, "当前没有「待推送」的提醒", Toast.LENGTH_SHORT).show()
        return
    }
    Toast.makeText(this, "正在推送 ${toPush.size} 条…", Toast.LENGTH_SHORT).show()
    val r = ServerSync.pushChanges(this, dao, toPush)
    binding.btnSrvPush.isEnabled = true
    binding.tvSrvStatus.text = r.message.replace("\n", " ")
    refreshSyncStats()
    // needMfa is checked first, so it replaces the success or failure dialog.
    if (r.needMfa) {
        AlertDialog.Builder(this)
            .setTitle("需要二次验证")
            .setMessage("该账号已开启二次验证，无法直接推送。\n建议改用「设备令牌」方式（上方输入框），之后推送与同步都不再需要验证码。")
            .setPositiveButton("知道了", null).show()
    } else {
        AlertDialog.Builder(this)
            .setTitle(if (r.success) "推送完成" else "推送未全部成功")
            .setMessage(r.message)
            .setPositiveButton("知道了", null).show()
    }
}
