/*
 * Computes an event's next fire time from its baseDate, hour, minute, recurType and recurArg.
 * nextOccurrence sends one-off events to a direct check, day-based rules to byDay, which walks
 * forward one day at a time, and month-based rules to byMonth, which jumps by month index. Both
 * share midnight, at and the day and week numbering, and both give up with 0 after a bounded
 * search. describe formats the result for the list.
 */
package com.velvatro.eventreminder.util

import com.nlf.calendar.Lunar
import com.nlf.calendar.LunarYear
import com.nlf.calendar.Solar
import com.velvatro.eventreminder.data.EventEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * 计算事件的下一次触发时间（设备默认时区，java.util.Calendar）。
 * recurType 见 EventEntity.RECUR_*；recurArg：7/8 为星期掩码（位 DAY_OF_WEEK-1，位0=周日），
 * 9..14 为每月第几日，15 为 月*100+日。isLunar 时 9..15 的年/月/日按农历计（跳过闰月），再换算成公历。
 * 循环事件不会早于基日（baseDate 当天）触发。
 */
object ScheduleCalculator {

    private const val DAY_MS = 86_400_000L
    private const val MAX_DAYS = 800       // 按日/按周规则最多向后找约两年
    private const val MAX_PERIODS = 40     // 按月/按年规则最多向后找的周期数
    private const val WEEK_NAMES = "日一二三四五六"

    /** now 之后（不含）的第一次触发时刻；没有（单次已过）返回 0。 */
    fun nextOccurrence(e: EventEntity, now: Long): Long {
        val base = midnight(e.baseDate)
        return when (e.recurType) {
            // A one-off fires on the base day at hour:minute only if that moment is still after
            // now; otherwise the result is 0.
            EventEntity.RECUR_ONCE -> at(base, e).takeIf { it > now } ?: 0L
            in EventEntity.RECUR_DAILY..EventEntity.RECUR_EVERY_2_WEEKS -> byDay(e, base, now)
            in EventEntity.RECUR_MONTHLY..EventEntity.RECUR_YEARLY -> byMonth(e, base, now)
            else -> 0L
        }
    }

    /** 列表行的时间文字，如 "2026-12-18 09:00 周五"；单次已过为 "已过期 2026-12-01 09:00 周二"。 */
    fun describe(e: EventEntity): String {
        val next = nextOccurrence(e, System.currentTimeMillis())
        return when {
            next > 0 -> format(next)
            e.recurType == EventEntity.RECUR_ONCE -> "已过期 " + format(at(midnight(e.baseDate), e))
            else -> "无后续提醒"
        }
    }

    // 1..8：从 max(基日, 今天) 起逐日检查
    private fun byDay(e: EventEntity, base: Calendar, now: Long): Long {
        val baseNo = dayNo(base)
        val day = midnight(maxOf(now, base.timeInMillis))
        repeat(MAX_DAYS) {
            // dayNo adds the zone and DST offsets before dividing, so it counts local wall-clock
            // days; at UTC+8, local midnight still falls in the same local day.
            val n = dayNo(day)
            val inMask = e.recurArg and (1 shl (day.get(Calendar.DAY_OF_WEEK) - 1)) != 0
            // Every-N-days example: recurType 3 with the base on day number 100 hits days 100,
            // 103, 106 and so on, since (n - 100) % 3 == 0.
            val hit = when (e.recurType) {
                EventEntity.RECUR_WORKDAY -> day.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY
                EventEntity.RECUR_WEEKLY -> inMask
                // Weeks start on Monday: day 0 is a Thursday, so week(0) = (0+3) floorDiv 7 = 0,
                // and day 4, the next Monday, gives 1. A day hits in the base week and every
                // second week after it.
                EventEntity.RECUR_EVERY_2_WEEKS -> inMask && (week(n) - week(baseNo)) % 2 == 0L
                else -> (n - baseNo) % e.recurType == 0L   // 1..5：每 N 天
            }
            // Today's slot can already be past, so a hit must still land after now, or the loop
            // moves on to the next day.
            if (hit) at(day, e).let { if (it > now) return it }
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        return 0L
    }

    // 9..15：按月序号（年*12+月-1，公历或农历）推进；9..14 步长 1..6 个月，15 步长 12 个月
    private fun byMonth(e: EventEntity, base: Calendar, now: Long): Long {
        val yearly = e.recurType == EventEntity.RECUR_YEARLY
        val (by, bm) = ym(base, e.isLunar)
        val (ny, nm) = ym(midnight(now), e.isLunar)
        val step = if (yearly) 12 else e.recurType - 8
        // For yearly rules recurArg is month*100+day, so 1231 anchors on month 12 of the base year
        // and targets day 31; monthly rules anchor on the base month and use recurArg as the day.
        val anchor = by * 12 + (if (yearly) (e.recurArg / 100).coerceIn(1, 12) else bm) - 1
        val dom = if (yearly) e.recurArg % 100 else e.recurArg
        // Monthly example: step 1, anchor A, now in month A+5 gives k0 = 5/1 - 1 = 4, so the scan
        // starts one period before now's month and then tries now's month itself.
        val k0 = maxOf(0, (ny * 12 + nm - 1 - anchor) / step - 1)   // 跳过 now 之前的周期
        for (k in k0 until k0 + MAX_PERIODS) {
            val idx = anchor + k * step
            val day = dateOf(idx / 12, idx % 12 + 1, dom, e.isLunar) ?: continue
            // For example, with the base on the 20th and recurArg 5, the 5th of the base month
            // comes before the base day and is skipped.
            if (day.before(base)) continue
            val t = at(day, e)
            if (t > now) return t
        }
        return 0L
    }

    // 某天的（年, 月）：公历，或农历（闰月按同号平月计）
    private fun ym(c: Calendar, lunar: Boolean): Pair<Int, Int> = if (lunar) {
        val l = solarOf(c).lunar
        l.year to abs(l.month)
    } else {
        c.get(Calendar.YEAR) to c.get(Calendar.MONTH) + 1
    }

    // (年,月,日) → 公历零点；日按该月天数截断，农历只用平月 1..12
    private fun dateOf(y: Int, m: Int, d: Int, lunar: Boolean): Calendar? = runCatching {
        if (lunar) {
            // A year without that lunar month gives null, which the caller treats as a skipped
            // period; day 30 in a 29-day lunar month is clamped to 29.
            val len = LunarYear.fromYear(y).getMonth(m)?.dayCount ?: return null
            val s = Lunar.fromYmd(y, m, d.coerceIn(1, len)).solar
            ymd(s.year, s.month, s.day)
        } else {
            ymd(y, m, 1).apply {
                set(Calendar.DAY_OF_MONTH, d.coerceIn(1, getActualMaximum(Calendar.DAY_OF_MONTH)))
            }
        }
    }.getOrNull()

    // 按本地年月日取 Solar（Solar.fromDate 固定用东八区，换时区会差一天）
    private fun solarOf(c: Calendar): Solar =
        Solar.fromYmd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    private fun ymd(y: Int, m: Int, d: Int): Calendar =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d) }

    private fun midnight(ms: Long): Calendar = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun at(day: Calendar, e: EventEntity): Long = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, e.hour); set(Calendar.MINUTE, e.minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // 本地日序号（1970-01-01 = 0），不受夏令时影响
    private fun dayNo(c: Calendar): Long =
        (c.timeInMillis + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)).floorDiv(DAY_MS)

    // 周序号，周一为一周之始（日序号 0 是周四）
    private fun week(dayNo: Long): Long = (dayNo + 3).floorDiv(7L)

    private fun format(t: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = t }
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(c.time) +
            " 周" + WEEK_NAMES[c.get(Calendar.DAY_OF_WEEK) - 1]
    }
}
