/*
 * Runs one full sync pass on the IO dispatcher: log in, push recorded deletions, optionally upload
 * local edits, fetch the server's reminder list, merge it into the local database, and drop
 * server-linked events that the list no longer contains. Every step uses the same EventDao and the
 * session returned by ServerSync.prepare, so any failure before the fetch returns early with no
 * merge. Counters from each step feed both the summary text and the returned SyncResult.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import com.velvatro.eventreminder.data.EventDao
import com.velvatro.eventreminder.data.EventEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * “同步事项”的主流程：推送待删除、拉取服务器列表、合并本地数据，并处理删除回流
 * 以及大规模误删的二次确认。网络请求都在 Dispatchers.IO 上执行。
 */
internal suspend fun runSync(
    context: Context, mfaCode: String?, dao: EventDao, autoPush: Boolean, confirmMassDelete: Boolean
): ServerSync.SyncResult = withContext(Dispatchers.IO) { runSyncOnIo(context, mfaCode, dao, autoPush, confirmMassDelete) }

private suspend fun runSyncOnIo(
    context: Context,
    mfaCode: String?,
    dao: EventDao,
    autoPush: Boolean,
    confirmMassDelete: Boolean
): ServerSync.SyncResult {
    val login = ServerSync.prepare(context, mfaCode)
    if (login is ServerSync.Prepared.Failed) {
        // needMfa lets the caller ask for a code and call again with mfaCode filled in.
        return ServerSync.SyncResult(false, login.message, login.needMfa)
    }
    val s = (login as ServerSync.Prepared.Ready).session

    // ① 把“待删除”里记过的删除推送给服务器。
    var pendingDeleted = 0
    var pendingDelFailed = 0
    for (e in dao.getPendingDelete()) {
        // A local row is removed only after the server accepts the delete; failures stay pending,
        // are retried on the next sync and are reported through purgeFailed.
        if (ServerSync.deleteRemote(s, e.serverId)) {
            dao.deleteByIds(listOf(e.id))
            pendingDeleted++
        } else {
            pendingDelFailed++
        }
    }

    // ②（可选）把本地改动推到服务器。
    var pushed = 0
    if (autoPush) {
        val toSend = ArrayList<EventEntity>()
        for (e in dao.getDirty()) if (!e.pendingDelete) toSend.add(e)
        // Dirty rows marked for deletion are skipped, and pending uploads are added only if their
        // id is not already queued; a null result from pushEntity counts as a successful push.
        for (e in dao.getPendingUpload()) if (!toSend.any { it.id == e.id }) toSend.add(e)
        for (e in toSend) {
            if (ServerSync.pushEntity(s, dao, e) == null) pushed++
        }
    }

    // ③ 拉取服务器清单。
    val resp: ServerSync.Resp
    try {
        resp = ServerSync.request("GET", s.base + "/api/reminders", s)
    } catch (t: Throwable) {
        return ServerSync.SyncResult(false, "连接失败：${t.message ?: t.javaClass.simpleName}")
    }
    // Any status outside 2xx ends the sync before merging, so nothing local changes.
    if (resp.code !in 200..299) return ServerSync.SyncResult(false, ServerSync.explain(context, resp.code, "获取提醒"))
    val arr: JSONArray
    try {
        arr = JSONObject(resp.body).getJSONArray("reminders")
    } catch (t: Throwable) {
        return ServerSync.SyncResult(false, "服务器返回的不是提醒列表，可能地址/端口指向了其它服务")
    }

    // ④ 逐条合并（事项粒度，服务器权威；已改动的本地事项保留）。
    val excluded = SettingsUtil.srvExcludedIds(context)
    val seen = HashSet<String>()
    var added = 0
    var updated = 0
    var kept = 0
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val sid = o.optString("id").trim()
        if (sid.isEmpty()) continue
        // The id is recorded before mapping, so an entry that mapToEntity rejects still protects
        // its local copy from removal in step ⑤.
        seen.add(sid)
        val server = ServerSync.mapToEntity(o, sid) ?: continue
        val local = dao.getByServerId(sid)
        // Excluded ids are never newly inserted, but an already linked local copy is still
        // updated.
        if (local == null && excluded.contains(sid)) continue
        if (local == null) {
            dao.insert(server)
            added++
        } else if (local.localDirty) {
            kept++
        } else {
            val fresh = server.copy(
                id = local.id,  // 保持本地 id
                createdAt = local.createdAt,  // 创建时间保留本地
                localDirty = false,
                localUpdatedAt = local.localUpdatedAt,  // 保留本地修改时间
                pendingDelete = local.pendingDelete  // 删除失败的「待删除」留到下次同步重试
            )
            dao.update(fresh)
            updated++
        }
    }

    // ⑤ 清理“服务器删了”的事项。
    // 误删保护：若服务器返回的清单为空而本机有来自服务器的事项，除非已确认，
    // 否则本次不执行删除，改为请求用户确认。
    val alive = dao.getServerLinked()
    val gone = ArrayList<EventEntity>()
    for (e in alive) {
        // Pending-delete and excluded events are never treated as removed by the server.
        if (!seen.contains(e.serverId) && !e.pendingDelete && !excluded.contains(e.serverId)) {
            gone.add(e)
        }
    }
    if (gone.isNotEmpty()) {
        // The guard fires only when the server list has no ids: for example, 0 returned and 3
        // linked locally returns the 3 titles without deleting; a list of 1 with 3 local deletes
        // the other 2 without asking.
        if (seen.isEmpty() && !confirmMassDelete) {
            return ServerSync.SyncResult(
                success = false,
                message = "服务器上的提醒列表为空，而本机有 " + gone.size + " 条来自服务器的提醒。\n"
                    + "为避免误删，本次没有删除任何数据。确认要继续吗？",
                total = 0,
                needMassDeleteConfirm = true,
                pendingDeleteNames = gone.map { it.title }
            )
        }
        dao.deleteByIds(gone.map { it.id })
    }
    val deleted = gone.size

    // Counted after the merge, so rows kept in step ④ are included.
    val localDirty = dao.getDirty().size
    ServerSync.stampLastSync(context)

    val sb = StringBuilder("同步完成：新增 " + added + " 条，更新 " + updated + " 条")
    if (pushed > 0) sb.append("，推送 " + pushed + " 条")
    if (deleted > 0) sb.append("，删除 " + deleted + " 条")
    if (pendingDeleted > 0) sb.append("，清理待删除 " + pendingDeleted + " 条")
    if (kept > 0) sb.append("\n其中 " + kept + " 条在本机有改动，已保留本机版本（可在下方选择推送到服务器）")
    if (pendingDelFailed > 0) sb.append("\n有 " + pendingDelFailed + " 条「待删除」没能从服务器删掉，下次同步会自动重试")
    // total is the raw array length, including entries that were skipped.
    return ServerSync.SyncResult(success = true, message = sb.toString(), added = added, updated = updated,
        deleted = deleted, total = arr.length(), dirtyCount = localDirty, pushed = pushed,
        purged = pendingDeleted, purgeFailed = pendingDelFailed)
}
