/*
 * Converts reminders to and from a single-sheet .xlsx by way of BackupUtil's JSON form. Export
 * turns the entities into JSON objects and writes one column per key under a header row. Parse
 * rebuilds one JSON object per sheet row and hands the array to BackupUtil's importer, so both
 * directions share its field names and defaults.
 */
package com.velvatro.eventreminder.util

import com.velvatro.eventreminder.data.EventEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.reader.CellType
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.json.JSONArray
import org.json.JSONObject

/**
 * Excel（.xlsx）导出/导入。列名与取值沿用 BackupUtil 的 JSON 字段，
 * 一行一条提醒，缺的列按 BackupUtil 的默认值补齐。
 */
object ExcelUtil {

    fun export(events: List<EventEntity>): ByteArray {
        // Header comes from the JSON keys of a sample row, so it exists even for an empty list.
        val header = JSONArray(BackupUtil.exportToJson(listOf(EventEntity(title = "")))).getJSONObject(0).keys().asSequence().toList()
        val rows = JSONArray(BackupUtil.exportToJson(events))
        val out = ByteArrayOutputStream()
        val wb = Workbook(out, "EventReminder", "1.0")
        val ws = wb.newWorksheet("提醒")
        header.forEachIndexed { c, key -> ws.value(0, c, key) }
        for (r in 0 until rows.length()) {
            val o = rows.getJSONObject(r)
            header.forEachIndexed { c, key ->
                when (val v = o.opt(key)) {
                    is Boolean -> ws.value(r + 1, c, v)
                    is Number -> ws.value(r + 1, c, v)
                    // A key the row's object lacks leaves that cell empty.
                    null -> {}
                    else -> ws.value(r + 1, c, v.toString())
                }
            }
        }
        wb.finish()
        return out.toByteArray()
    }

    fun parse(bytes: ByteArray): List<EventEntity> {
        val arr = JSONArray()
        ReadableWorkbook(ByteArrayInputStream(bytes)).use { wb ->
            val rows = wb.firstSheet.read()
            val header = rows.firstOrNull()?.map { it?.rawValue?.trim() ?: "" } ?: return emptyList()
            for (row in rows.drop(1)) {
                val o = JSONObject()
                row.forEach { cell ->
                    if (cell == null || cell.columnIndex >= header.size || header[cell.columnIndex].isEmpty()) return@forEach
                    val value: Any? = when (cell.type) {
                        // Whole numbers come back as Long and others as Double; for example, 9.00
                        // strips to scale 0 and becomes 9, while 9.5 keeps scale 1 and becomes
                        // 9.5.
                        CellType.NUMBER -> (cell.value as BigDecimal).let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
                        CellType.BOOLEAN, CellType.STRING -> cell.value
                        else -> null
                    }
                    if (value != null) o.put(header[cell.columnIndex], value)
                }
                // A row with no usable cell is skipped rather than imported as an empty reminder.
                if (o.length() > 0) arr.put(o)
            }
        }
        return BackupUtil.importFromJson(arr.toString())
    }
}
