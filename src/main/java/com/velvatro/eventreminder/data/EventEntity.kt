/*
 * Defines one Room row per reminder event, holding its text, daily reminder time, start date,
 * recurrence setting, advance and snooze lists, sound and network-notification switches, and sync
 * bookkeeping flags. Recurrence is stored as a RECUR_* code in recurType plus recurArg, and both
 * minute lists are stored as comma-separated strings.
 */
package com.velvatro.eventreminder.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    val title: String,                          // 事件标题
    val content: String = "",                   // 内容/简介
    val enabled: Boolean = true,

    // 提醒时分
    val hour: Int = 9,
    val minute: Int = 0,

    // 起始日期（基日）
    val baseDate: Long = 0L,                    // 起始日期 (Unix 毫秒)
    val isLunar: Boolean = false,               // 起始日期是否农历

    // 循环配置（见下方 RECUR_* 常量）
    val recurType: Int = 0,
    val recurArg: Int = 0,

    // 提前提醒（逗号分隔的分钟数）
    val advanceMinutes: String = "0",            // 如 "0" / "0,30,60"

    // 贪睡间隔（分钟，逗号分隔）
    val snoozeMinutes: String = "10",

    // 铃声/振动配置
    val soundOn: Boolean = true,
    val vibrateOn: Boolean = true,
    val ringtoneUri: String = "",                // 空=系统默认

    // 联网通知（每个方式独立开关）
    val notifyEmail: Boolean = false,
    val notifyWechat: Boolean = false,
    val notifyWebhook: Boolean = false,
    val notifyWxpusher: Boolean = false,
    val notifyDingtalk: Boolean = false,

    // 备注
    val note: String = "",

    val createdAt: Long = System.currentTimeMillis(),
    val serverId: String = "",
    val localDirty: Boolean = false,             // 本地修改未同步
    val localUpdatedAt: Long = 0L,                // 最后本地修改时间
    val syncToServer: Boolean = false,
    val pendingDelete: Boolean = false            // 待删除到服务器
) {
    /**
     * These codes are persisted in recurType, so renumbering one would change the meaning of rows
     * already saved.
     */
    companion object {
        // —— 循环类型常量 ——
        const val RECUR_ONCE = 0          // 单次（无重复）
        /**
         * For codes 1 through 5 the value equals the interval in days, e.g. RECUR_EVERY_3_DAYS is
         * 3.
         */
        const val RECUR_DAILY = 1         // 每天
        const val RECUR_EVERY_2_DAYS = 2  // 间隔2天
        const val RECUR_EVERY_3_DAYS = 3  // 间隔3天
        const val RECUR_EVERY_4_DAYS = 4  // 间隔4天
        const val RECUR_EVERY_5_DAYS = 5  // 间隔5天
        const val RECUR_WORKDAY = 6       // 工作日
        const val RECUR_WEEKLY = 7        // 每周同一天
        const val RECUR_EVERY_2_WEEKS = 8 // 间隔2周
        /**
         * Codes 9 through 14 name month steps of 1 to 6, but the code value is not the step, e.g.
         * RECUR_QUARTERLY is 11.
         */
        const val RECUR_MONTHLY = 9       // 每月同一天
        const val RECUR_EVERY_2_MONTHS = 10 // 间隔2月
        const val RECUR_QUARTERLY = 11    // 每季度同一天
        const val RECUR_EVERY_4_MONTHS = 12 // 间隔4月
        const val RECUR_EVERY_5_MONTHS = 13 // 间隔5月
        const val RECUR_HALF_YEARLY = 14  // 每半年同一天
        const val RECUR_YEARLY = 15       // 每年同一天
    }
}
