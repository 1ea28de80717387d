/*
 * Converts event lists to and from a JSON array string, and hands Excel byte conversion to
 * ExcelUtil. Export writes a fixed set of fields per event. Import reads each object back and
 * fills any absent key with a default, so older backups still load. Fields that export does not
 * write, such as serverId and pendingDelete, take EventEntity's own defaults on import.
 */
package com.velvatro.eventreminder.util

import com.velvatro.eventreminder.data.EventEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地备份：JSON 导出/导入 EventEntity 列表
 *
 * 导入时走默认值兜底（optInt/optString），
 * 旧备份里缺的字段自动补默认，不阻断恢复。
 */
object BackupUtil {

    fun exportToJson(events: List<EventEntity>): String {
        val arr = JSONArray()
        for (e in events) {
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("title", e.title)
                put("content", e.content)
                put("enabled", e.enabled)
                put("hour", e.hour)
                put("minute", e.minute)
                put("baseDate", e.baseDate)
                put("recurType", e.recurType)
                put("recurArg", e.recurArg)
                put("advanceMinutes", e.advanceMinutes)
                put("snoozeMinutes", e.snoozeMinutes)
                put("soundOn", e.soundOn)
                put("vibrateOn", e.vibrateOn)
                put("ringtoneUri", e.ringtoneUri)
                put("isLunar", e.isLunar)
                put("notifyEmail", e.notifyEmail)
                put("notifyWechat", e.notifyWechat)
                put("notifyWebhook", e.notifyWebhook)
                put("notifyWxpusher", e.notifyWxpusher)
                put("notifyDingtalk", e.notifyDingtalk)
                put("note", e.note)
                put("createdAt", e.createdAt)
            })
        }
        // The output is indented by two spaces per level, so backups stay readable.
        return arr.toString(2)
    }

    fun importFromJson(json: String): List<EventEntity> {
        // Text that is malformed or not a top-level array throws JSONException. An element that is
        // not an object throws in getJSONObject, which aborts the whole import rather than
        // skipping that entry.
        val arr = JSONArray(json)
        val out = mutableListOf<EventEntity>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Defaults for missing keys are id 0, time 09:00 and advanceMinutes "0". schedule
            // parses "0" and skips it, leaving only the on-time alarm. createdAt falls back to the
            // moment of import.
            out.add(
                EventEntity(
                    id = o.optLong("id", 0),
                    title = o.optString("title", ""),
                    content = o.optString("content", ""),
                    enabled = o.optBoolean("enabled", true),
                    hour = o.optInt("hour", 9),
                    minute = o.optInt("minute", 0),
                    baseDate = o.optLong("baseDate", 0L),
                    isLunar = o.optBoolean("isLunar", false),
                    recurType = o.optInt("recurType", 0),
                    recurArg = o.optInt("recurArg", 0),
                    advanceMinutes = o.optString("advanceMinutes", "0"),
                    snoozeMinutes = o.optString("snoozeMinutes", "10"),
                    soundOn = o.optBoolean("soundOn", true),
                    vibrateOn = o.optBoolean("vibrateOn", true),
                    ringtoneUri = o.optString("ringtoneUri", ""),
                    notifyEmail = o.optBoolean("notifyEmail", false),
                    notifyWechat = o.optBoolean("notifyWechat", false),
                    notifyWebhook = o.optBoolean("notifyWebhook", false),
                    notifyWxpusher = o.optBoolean("notifyWxpusher", false),
                    notifyDingtalk = o.optBoolean("notifyDingtalk", false),
                    note = o.optString("note", ""),
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                )
            )
        }
        return out
    }

    /** 导出为 Excel 字节 */
    fun exportToExcel(events: List<EventEntity>): ByteArray = ExcelUtil.export(events)

    /** 从 Excel 字节解析提醒事项 */
    fun importFromExcel(bytes: ByteArray): List<EventEntity> = ExcelUtil.parse(bytes)
}
