/*
 * Exercises the add/edit form: new events come from an empty form, saved ones are opened by
 * clicking their row in MainActivity, and their fields are read back and saved. openRow clicks a
 * row and builds AddEditEventActivity from the intent MainActivity started, because Robolectric
 * records started activities instead of launching them. Each save is checked in the database and
 * in the alarms it armed, with ScheduleCalculator giving the expected times. Invalid input must
 * leave the form open and nothing stored.
 */
package com.velvatro.eventreminder.ui

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.chip.ChipGroup
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.R
import com.velvatro.eventreminder.TestSupport.row
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.ScheduleCalculator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AddEditEventTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val dao get() = app.database.eventDao()
    /**
     * All armed trigger times, not filtered by event; each test arms at most one event, so this is
     * that event's schedule.
     */
    private fun armed() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime }.sorted()

    /**
     * Runs before and after each test so every test sees an empty database.
     */
    @Before @After fun freshDb() = TestSupport.freshDb()


    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun form(i: Intent) = Robolectric.buildActivity(AddEditEventActivity::class.java, i).setup().get()
    /**
     * The intent MainActivity recorded for the row click is replayed into a real form instance.
     */
    private fun openRow(m: MainActivity, i: Int): AddEditEventActivity {
        row(m, i).root.performClick()
        return form(shadowOf(m).nextStartedActivity)
    }
    private fun text(a: AddEditEventActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun box(a: AddEditEventActivity, id: Int) = a.findViewById<CheckBox>(id)
    /**
     * Checked chips are read through their tags, which hold the minute or weekday values as text.
     */
    private fun chips(a: AddEditEventActivity, id: Int) = a.findViewById<ChipGroup>(id).checkedChipIds
        .map { a.findViewById<View>(it).tag.toString().toInt() }.sorted()

    @Test
    fun addEventFromForm() {
        val m = main()
        m.binding.fabAdd.performClick()
        val f = form(shadowOf(m).nextStartedActivity)
        f.findViewById<EditText>(R.id.etTitle).setText("喝水")
        // Only the title is set, so everything else keeps the form's defaults.
        f.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor { f.isFinishing }
        val e = runBlocking { dao.getAll() }.single()
        assertEquals("喝水", e.title)
        waitFor { row(m, 0).tvTitle.text == "喝水" }
        // The row's time text must match describe for the saved entity; exactly one alarm, at the
        // next occurrence, means the defaults add no advance notice.
        assertEquals(ScheduleCalculator.describe(e), row(m, 0).tvTime.text.toString())
        assertEquals(listOf(ScheduleCalculator.nextOccurrence(e, System.currentTimeMillis())), armed())
    }

    @Test
    fun editLoadsEveryFieldAndSaves() {
        // The default zone is switched for this test only and restored in finally, so later tests
        // keep the original zone.
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))   // east of UTC+8
        try {
            // one-off on lunar 2030-03-10 (solar 2030-04-12), linked to the server
            val base = Calendar.getInstance().apply { clear(); set(2030, 3, 12) }.timeInMillis
            runBlocking {
                dao.insert(EventEntity(title = "年会", content = "带礼物", hour = 8, minute = 30, baseDate = base,
                    isLunar = true, advanceMinutes = "10,60", snoozeMinutes = "5,30",
                    notifyEmail = true, notifyDingtalk = true, serverId = "srv-9", syncToServer = true))
            }
            val m = main()
            val f = openRow(m, 0)
            waitFor { text(f, R.id.etTitle) == "年会" }
            assertEquals("带礼物", text(f, R.id.etContent))
            assertEquals("08:30", text(f, R.id.tvTime))
            assertTrue(box(f, R.id.checkboxLunar).isChecked)
            // The date label shows the stored solar date even though the event is lunar.
            assertEquals("2030-04-12", text(f, R.id.tvDate))
            assertEquals("无", text(f, R.id.tvRepeat))
            assertEquals(listOf(10, 60), chips(f, R.id.chipGroupAdvance))
            assertEquals(listOf(5, 30), chips(f, R.id.chipGroupSnooze))
            // Order is email, wechat, webhook, wxpusher, dingtalk; only email and dingtalk were
            // set on the entity.
            assertEquals(listOf(true, false, false, false, true), listOf(R.id.checkboxEmail, R.id.checkboxWechat,
                R.id.checkboxWebhook, R.id.checkboxWxpusher, R.id.checkboxDingtalk).map { box(f, it).isChecked })
            assertTrue(box(f, R.id.checkboxSyncToServer).isChecked)
            // The sync box is ticked and locked because the event already has a server id.
            assertFalse(box(f, R.id.checkboxSyncToServer).isEnabled)
            // the date picker opens on the lunar date; OK keeps it
            f.findViewById<View>(R.id.layoutDate).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                // The picker opens on the lunar date, month index 2 being the third month;
                // confirming it must store the same solar base date.
                assertEquals(listOf(2030, 2, 10), datePicker.run { listOf(year, month, dayOfMonth) })
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            // Lets the dialog's callback reach the form before the title is edited.
            ShadowLooper.idleMainLooper()

            f.findViewById<EditText>(R.id.etTitle).setText("年会2")
            f.findViewById<View>(R.id.btnConfirm).performClick()
            waitFor { f.isFinishing }
            val e = runBlocking { dao.getAll() }.single()
            assertEquals(listOf("年会2", base, true, "10,60", "5,30", "srv-9", true),
                listOf(e.title, e.baseDate, e.isLunar, e.advanceMinutes, e.snoozeMinutes, e.serverId, e.localDirty))
            val next = ScheduleCalculator.nextOccurrence(e, System.currentTimeMillis())
            // Advance values "10,60" give alarms 60 and 10 minutes before next (3 600 000 and 600
            // 000 ms) plus one at next, sorted ascending.
            assertEquals(listOf(next - 3_600_000, next - 600_000, next), armed())
            waitFor { row(m, 0).tvTitle.text == "年会2" }
        } finally { TimeZone.setDefault(tz) }
    }

    @Test
    fun editLoadsRepeatFields() {
        runBlocking {
            // 2 or 32 is 34; the form must show it as the two week chips tagged 2 and 32.
            dao.insert(EventEntity(title = "周会", recurType = 8, recurArg = 2 or 32, syncToServer = true))
            dao.insert(EventEntity(title = "还款", recurType = 12, recurArg = 20))
            dao.insert(EventEntity(title = "生日", recurType = 15, recurArg = 1105))
        }
        val m = main()
        // Rows are in insertion order: 0 is the weekly event, 1 the monthly and 2 the yearly one.
        val w = openRow(m, 0)
        waitFor { text(w, R.id.etTitle) == "周会" }
        // recurType 8 must read as every two weeks and show the weekday chips.
        assertEquals("每两周", text(w, R.id.tvRepeat))
        assertTrue(w.findViewById<View>(R.id.chipGroupWeek).isShown)
        assertEquals(listOf(2, 32), chips(w, R.id.chipGroupWeek))
        assertTrue(box(w, R.id.checkboxSyncToServer).isChecked)
        val d = openRow(m, 1)
        waitFor { text(d, R.id.etTitle) == "还款" }
        // recurType 12 must read as every four months and show the day-of-month field holding
        // recurArg 20.
        assertEquals("每四个月", text(d, R.id.tvRepeat))
        assertTrue(d.findViewById<View>(R.id.layoutMonthDay).isShown)
        assertEquals("20", text(d, R.id.etDay))
        val y = openRow(m, 2)
        waitFor { text(y, R.id.etTitle) == "生日" }
        assertTrue(y.findViewById<View>(R.id.layoutYear).isShown)
        // recurArg 1105 must select spinner position 10 and put 5 in the day field.
        assertEquals(10, y.findViewById<Spinner>(R.id.spMonth).selectedItemPosition)
        assertEquals("5", text(y, R.id.etDayY))
    }

    @Test
    fun formRefusesInvalidInput() {
        val f = form(Intent(app, AddEditEventActivity::class.java))
        val confirm = f.findViewById<View>(R.id.btnConfirm)
        // An empty title is refused with a field error before any other check.
        confirm.performClick()
        assertEquals("请输入事件", f.findViewById<EditText>(R.id.etTitle).error.toString())
        f.findViewById<EditText>(R.id.etTitle).setText("周报")

        f.findViewById<View>(R.id.layoutRepeat).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 7, 7)
        ShadowLooper.idleMainLooper()
        confirm.performClick()
        assertEquals("请至少选择一个星期", ShadowToast.getTextOfLatestToast())

        f.findViewById<View>(R.id.layoutRepeat).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        f.findViewById<View>(R.id.layoutDate).performClick()
        // Yesterday at the current time of day, which always lies in the past.
        val y = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        // The label, in yyyy-MM-dd form, confirms that the picked day reached the form.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(y.time), text(f, R.id.tvDate))
        confirm.performClick()
        // A reminder time in the past is refused with a toast.
        assertEquals("提醒时间需晚于当前时间", ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper()
        // Idling first lets any pending finish run, so the refused save provably keeps the form
        // open and the table empty.
        assertFalse(f.isFinishing)
        assertEquals(0, runBlocking { dao.getAll() }.size)
    }
}
