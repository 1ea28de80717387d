/*
 * Derives each reminder's sync badge and the sync counts from four EventEntity fields, checked in
 * a fixed priority. Pending delete comes first, then whether the reminder has a server id (dirty
 * or not), then whether it is marked to sync; anything else is local. of() and stats() repeat the
 * same branch order, so a change to one must be mirrored in the other. explain() maps a badge's
 * text to help text by matching literal strings equal to the four label constants and returns any
 * other text unchanged.
 */
package com.velvatro.eventreminder.util

import com.velvatro.eventreminder.data.EventEntity

/**
 * 提醒的「多端同步状态」判定。
 *
 * 状态由 serverId + syncToServer + localDirty + pendingDelete 组合而成。
 */
object SyncStatus {
    const val LOCAL = "本地"
    const val SYNCED = "已同步"
    const val PENDING = "待推送"
    const val PENDING_DELETE = "待删除"

    // ARGB 颜色
    const val COLOR_LOCAL = 0xFF8A8A8A.toInt()
    const val COLOR_SYNCED = 0xFF28A745.toInt()
    const val COLOR_PENDING = 0xFFFF6B35.toInt()
    const val COLOR_PENDING_DELETE = 0xFFDC3545.toInt()

    data class Badge(val text: String, val color: Int)

    /** 根据单个提醒算出徽章（文字 + 颜色）。 */
    fun of(e: EventEntity): Badge = when {
        // Checked first, so a pending delete wins even over a server id or the dirty flag.
        e.pendingDelete -> Badge(PENDING_DELETE, COLOR_PENDING_DELETE)
        // A reminder with a server id shows as synced unless localDirty marks edits that have not
        // been pushed.
        e.serverId.isNotBlank() -> if (e.localDirty) Badge(PENDING, COLOR_PENDING) else Badge(SYNCED, COLOR_SYNCED)
        e.syncToServer -> Badge(PENDING, COLOR_PENDING)   // 新建但未同步过服务器
        else -> Badge(LOCAL, COLOR_LOCAL)
    }

    /** 同步相关统计。 */
    data class Stats(val local: Int = 0, val pending: Int = 0, val synced: Int = 0, val pendingDelete: Int = 0) {
        /**
         * Computed on each read, so it always equals the sum of the four counts.
         */
        val total: Int get() = local + pending + synced + pendingDelete
        fun summary(): String = "共 $total 条：本地 $local，待推送 $pending，已同步 $synced，待删除 $pendingDelete"
    }

    /**
     * Uses the same branch order as of(), so each count matches how many items would get that
     * badge; an empty list gives all zeros.
     */
    fun stats(list: List<EventEntity>): Stats {
        var local = 0; var pending = 0; var synced = 0; var pendingDel = 0
        for (e in list) {
            when {
                e.pendingDelete -> pendingDel++
                e.serverId.isNotBlank() -> if (e.localDirty) pending++ else synced++
                e.syncToServer -> pending++
                else -> local++
            }
        }
        return Stats(local, pending, synced, pendingDel)
    }

    /** 同步状态徽章的解释文案。 */
    fun explain(text: String): String = when (text) {
        "本地" -> "「本地」：仅保存在本机，不会上传到服务器。\n如需多端共享，编辑该提醒并勾选「同步到服务器」。"
        "已同步" -> "「已同步」：服务器与本机内容一致。\n本机再改动它就会变成「待推送」。"
        "待推送" -> "「待推送」：本机有改动（或本机新建并勾选了同步），尚未写入服务器。\n点右上角云朵同步，或到「设置 → 服务器同步」点「推送待推送项」。"
        "待删除" -> "「待删除」：已选择删除，但服务器没能删掉（多半是离线）。\n下次同步会自动在服务器上删除，成功后本机这条也会消失。"
        else -> text
    }
}
