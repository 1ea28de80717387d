package com.velvatro.eventreminder.util

import com.velvatro.eventreminder.data.EventEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class ScheduleCalculatorTest {
    private fun t(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis

    private fun next(type: Int, arg: Int, base: Long, now: Long, lunar: Boolean = false) =
        ScheduleCalculator.nextOccurrence(
            EventEntity(title = "x", hour = 9, recurType = type, recurArg = arg, baseDate = base, isLunar = lunar), now)

    @Test
    fun recurrenceRules() {
        // 2026-03-01 is a Sunday
        val mar1 = t(2026, 3, 1)
        // once: future, then past
        assertEquals(t(2026, 3, 1, 9), next(0, 0, mar1, t(2026, 3, 1, 8)))
        assertEquals(0L, next(0, 0, mar1, t(2026, 3, 1, 10)))
        // every 3 days from Mar 1: 1, 4, 7
        assertEquals(t(2026, 3, 7, 9), next(3, 0, mar1, t(2026, 3, 4, 10)))
        // workday: Friday after 9:00 -> Monday
        assertEquals(t(2026, 3, 9, 9), next(6, 0, mar1, t(2026, 3, 6, 10)))
        // weekly, bit 0 = Sunday; Tue|Thu
        assertEquals(t(2026, 3, 8, 9), next(7, 1, mar1, t(2026, 3, 6, 10)))
        assertEquals(t(2026, 3, 5, 9), next(7, 4 or 16, mar1, t(2026, 3, 4, 10)))
        // biweekly Sun|Mon from Sunday Mar 8 (week Mon 2 .. Sun 8): Mon 9 is the off week
        assertEquals(t(2026, 3, 16, 9), next(8, 1 or 2, t(2026, 3, 8), t(2026, 3, 8, 10)))
        // monthly day 31 clamps to Feb 28 / Apr 30 / Feb 29 in a leap year
        assertEquals(t(2026, 2, 28, 9), next(9, 31, t(2026, 1, 31), t(2026, 2, 1)))
        assertEquals(t(2026, 4, 30, 9), next(9, 31, t(2026, 1, 31), t(2026, 4, 1)))
        assertEquals(t(2028, 2, 29, 9), next(9, 31, t(2028, 1, 31), t(2028, 2, 1)))
        // quarterly (every 3 months) from Jan 15: Apr, Jul, Oct
        assertEquals(t(2026, 4, 15, 9), next(11, 15, t(2026, 1, 15), t(2026, 2, 20)))
        assertEquals(t(2026, 10, 15, 9), next(11, 15, t(2026, 1, 15), t(2026, 7, 16)))
        // yearly 12-25, and 02-29 clamped in a common year
        assertEquals(t(2027, 12, 25, 9), next(15, 1225, mar1, t(2026, 12, 26)))
        assertEquals(t(2027, 2, 28, 9), next(15, 229, mar1, t(2026, 3, 2)))
        // lunar yearly 1-1 (Spring Festival 2027-02-06), lunar monthly 15th (2026-03-03 = lunar 1-15)
        assertEquals(t(2027, 2, 6, 9), next(15, 101, mar1, t(2026, 3, 1), lunar = true))
        assertEquals(t(2026, 3, 3, 9), next(9, 15, mar1, t(2026, 3, 1), lunar = true))
        // nothing before baseDate's day
        assertEquals(t(2026, 3, 10, 9), next(1, 0, t(2026, 3, 10), t(2026, 3, 1)))
        assertEquals(t(2026, 4, 5, 9), next(9, 5, t(2026, 3, 20), t(2026, 3, 1)))
    }
}
