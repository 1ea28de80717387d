/*
 * Finds local event changes that are not yet on the server, asks the user in a multi-choice dialog
 * which to push, and sends the chosen ids to ServerSync.pushChanges. show reads the DAO inside the
 * activity's lifecycleScope and builds the parallel needPush, labels and checked lists, whose
 * indexes must stay aligned. It then passes the selected ids to push. pushOne skips the dialog.
 * The outcomes handled here end by calling onFinished.
 */
package com.velvatro.eventreminder.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.ServerSync
import com.velvatro.eventreminder.util.SettingsUtil
import kotlinx.coroutines.launch

/**
 * 全局统一的"同步到服务器"勾选弹窗。
 *
 * 找出全部"未同步到服务器"的本机改动：
 *  - dao.getDirty()（已有事件被修改，待更新）
 *  - dao.getPendingUpload()（本机新建且勾了"同步到服务器"，但还没上传）
 * 弹窗列出来，**全部默认勾选**；确认后只推勾选项，取消的保留原状态，下次进来继续提醒用户。
 *
 * 注意：pendingDelete（本机删除待同步）已显式剔除，不出现在这里。
 */
object PushPrompt {

    fun show(activity: AppCompatActivity, onFinished: (() -> Unit)? = null) {
        val app = activity.application as App
        val dao = app.database.eventDao()
        activity.lifecycleScope.launch {
            // Dirty rows marked pendingDelete are filtered out so that local deletions never
            // appear in this dialog.
            val dirty = dao.getDirty().filter { !it.pendingDelete }
            val pendingUpload = dao.getPendingUpload()
            // With nothing to confirm, no dialog is shown and the caller is released at once.
            if (dirty.isEmpty() && pendingUpload.isEmpty()) {
                onFinished?.invoke()
                return@launch
            }
            // Dirty rows come first, then new uploads. With 2 dirty and 1 new, indexes 0–1 are 【改】
            // and index 2 is 【新】 in needPush, labels and checked alike.
            val needPush = ArrayList<EventEntity>()
            val labels = ArrayList<String>()
            for (e in dirty) {
                needPush.add(e)
                labels.add("【改】${e.title}")
            }
            for (e in pendingUpload) {
                needPush.add(e)
                labels.add("【新】${e.title}（本机新建，服务器上还没有）")
            }
            // The dialog writes ticks back into this same array, so the positive button reads the
            // user's final choices.
            val checked = BooleanArray(needPush.size) { true }  // 全部默认勾选
            AlertDialog.Builder(activity)
                .setTitle("同步到服务器")
                .setMessage("以下 ${needPush.size} 条需要你确认是否同步到服务器：\n" +
                        "【改】= 本机改过（服务器上还是旧内容）\n" +
                        "【新】= 本机新建且勾选了同步，还没上传\n\n" +
                        "不勾选的会保持本机状态，下次同步仍会提醒你。\n" +
                        "显示为「本地」的提醒不会上传；如需上传，请编辑该提醒并勾选「同步到服务器」。")
                .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked ->
                    checked[which] = isChecked
                }
                .setPositiveButton("推送到服务器") { _, _ ->
                    val selected = needPush.filterIndexed { i, _ -> checked[i] }.map { it.id }
                    // Unticked entries are not changed here, so they are offered again the next
                    // time the prompt runs.
                    if (selected.isEmpty()) {
                        Toast.makeText(activity, "未勾选任何条目", Toast.LENGTH_SHORT).show()
                        onFinished?.invoke()
                    } else {
                        push(activity, selected, onFinished)
                    }
                }
                .setNegativeButton("暂不推送") { _, _ -> onFinished?.invoke() }
                .setOnCancelListener { onFinished?.invoke() }
                .show()
        }
    }

    private fun push(activity: AppCompatActivity, ids: List<Long>, onFinished: (() -> Unit)?) {
        val app = activity.application as App
        val dao = app.database.eventDao()
        Toast.makeText(activity, "正在推送 ${ids.size} 条到服务器…", Toast.LENGTH_SHORT).show()
        activity.lifecycleScope.launch {
            // needMfa is tested before success, so an account that needs a second factor gets the
            // device-token hint instead of a generic failure.
            val r = ServerSync.pushChanges(activity, dao, ids)
            if (r.needMfa) {
                // 需要二次验证时，提示用户改用「设备令牌」方式
                AlertDialog.Builder(activity)
                    .setTitle("需要二次验证")
                    .setMessage("该账号已开启二次验证。请到「设置 → 服务器同步」改用「设备令牌」方式，即可免验证码推送。")
                    .setPositiveButton("知道了", null)
                    .show()
            } else if (r.success) {
                Toast.makeText(activity, r.message, Toast.LENGTH_LONG).show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("推送未全部成功")
                    .setMessage(r.message)
                    .setPositiveButton("知道了", null)
                    .show()
            }
            // This runs right after the toast or dialog is shown and does not wait for the user to
            // dismiss it.
            onFinished?.invoke()
        }
    }

    /** 单条推送：直接推送这一条，不弹勾选弹窗；未配置服务器时直接结束。 */
    fun pushOne(activity: AppCompatActivity, id: Long, onFinished: (() -> Unit)? = null) {
        // Without a configured server nothing is sent, and the caller is still notified.
        if (!SettingsUtil.serverConfigured(activity)) { onFinished?.invoke(); return }
        push(activity, listOf(id), onFinished)
    }
}
