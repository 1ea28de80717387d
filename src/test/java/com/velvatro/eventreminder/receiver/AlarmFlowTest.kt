/*
 * Drives the reminder flow end to end: events go straight into the DAO, MainActivity is started so
 * it arms their alarms, and the shadow AlarmManager and NotificationManager are then inspected or
 * fired by hand. Alarms are matched to events by the "event_id" extra of their PendingIntent and
 * told apart by the "kind" extra: kind 1 posts the advance notice and kind 0 the event itself.
 * Every check waits through waitFor, because arming, notifying and saving run off the test thread.
 * The database singleton is dropped around each test, so no rows or alarms carry over.
 */
package com.velvatro.eventreminder.receiver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.TestSupport.row
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.ScheduleCalculator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmFlowTest {
    /**
     * Getters rather than stored values, so each use resolves the application, DAO and shadow
     * again after the database singleton has been dropped.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val dao get() = app.database.eventDao()
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val MIN = 60_000L
    // 2030-01-01 09:00, a one-off far ahead
    private val T = Calendar.getInstance().apply { clear(); set(2030, 0, 1, 9, 0) }.timeInMillis

    /**
     * Runs both before and after every test, so a test starts on an empty database and leaves none
     * behind.
     */
    @Before @After fun freshDb() = TestSupport.freshDb()

    /**
     * The opposite of waitFor: the condition must hold on each of 15 looper passes about 20 ms
     * apart, which shows that something does not happen late, such as a re-arm.
     */
    private fun stays(cond: () -> Boolean) = repeat(15) { ShadowLooper.idleMainLooper(); assertTrue(cond()); Thread.sleep(20) }

    private fun insert(e: EventEntity) = runBlocking { dao.insert(e) }
    private fun get(id: Long) = runBlocking { dao.getById(id) }!!
    /**
     * Alarms without an "event_id" extra read as -1 and so match no inserted row.
     */
    private fun alarms(id: Long): List<ScheduledAlarm> =
        am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getLongExtra("event_id", -1) == id }
    private fun times(id: Long) = alarms(id).map { it.triggerAtTime }.sorted()
    /**
     * Gives null when that kind is not armed; the !! at the call sites turns that into a test
     * failure.
     */
    private fun kind(id: Long, k: Int) = alarms(id).firstOrNull { shadowOf(it.operation).savedIntent.getIntExtra("kind", -1) == k }
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.buttons() = actions.orEmpty().map { it.title.toString() }

    @Test
    fun enableSwitchArmsAndCancels() {
        // A starts disabled with a 30-minute advance; B is enabled, has a server id and syncs, so
        // it is armed at start and shown as synced.
        val a = insert(EventEntity(title = "A", enabled = false, baseDate = T, advanceMinutes = "30"))
        val b = insert(EventEntity(title = "B", baseDate = T, serverId = "s-1", syncToServer = true))
        val m = main()
        waitFor { times(b) == listOf(T) }
        assertEquals("已同步", row(m, 1).tvSyncStatus.text)
        // Rows follow insertion order, A at 0 and B at 1; switching A on arms its advance at T
        // minus 30 minutes and its own alarm at T.
        row(m, 0).switchEnabled.performClick()
        waitFor { times(a) == listOf(T - 30 * MIN, T) }
        assertTrue(get(a).enabled)
        // Switching B off cancels its alarm and marks it locally dirty, so its row turns to
        // pending push.
        row(m, 1).switchEnabled.performClick()
        waitFor { times(b).isEmpty() }
        assertEquals(listOf(false, true), get(b).run { listOf(enabled, localDirty) })
        waitFor { row(m, 1).tvSyncStatus.text == "待推送" }
    }

    @Test
    fun deleteLocalRow() {
        val c = insert(EventEntity(title = "C", baseDate = T))
        val m = main()
        waitFor { times(c) == listOf(T) }
        row(m, 0).btnDelete.performClick()
        // Only the local row goes; the toast says the server copy is kept, and the list falls back
        // to the empty view.
        waitFor { m.binding.emptyView.visibility == View.VISIBLE && ShadowToast.getTextOfLatestToast() == "已在本机删除（服务器保留）" }
        assertEquals(0, runBlocking { dao.getAll() }.size)
        assertEquals(emptyList<Long>(), times(c))
    }

    @Test
    fun alarmFiresNotifiesAndRearmsRecurring() {
        // Three hours past the current hour, wrapping at midnight (22 becomes 1), so both the
        // daily time and its 15-minute advance lie in the future.
        val h = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24
        val r = insert(EventEntity(title = "吃药", hour = h, recurType = 1, advanceMinutes = "15", snoozeMinutes = "5,10"))
        val o = insert(EventEntity(title = "一次", baseDate = T))
        // Enabled by default, so it is armed at start; it is disabled in the database just before
        // its alarm fires below.
        val d = insert(EventEntity(title = "停用", recurType = 1))
        main()
        val next = ScheduleCalculator.nextOccurrence(get(r), System.currentTimeMillis())
        waitFor { times(r) == listOf(next - 15 * MIN, next) && times(o).size == 1 && times(d).size == 1 }

        // The advance alarm posts a prefixed title and one action per snooze value, in the order
        // given.
        am.fireAlarm(kind(r, 1)!!)
        waitFor { notes().any { it.title() == "[提前15分钟] 吃药" } }
        assertEquals(listOf("延期5分钟", "延期10分钟"), notes().single().buttons())

        // D is disabled after being armed, so firing its stale alarm must not re-arm it.
        runBlocking { dao.update(get(d).copy(enabled = false)) }
        am.fireAlarm(kind(d, 0)!!)
        am.fireAlarm(kind(o, 0)!!)
        am.fireAlarm(kind(r, 0)!!)
        // Firing the daily alarm notifies and re-arms it; the clock has not reached next, so the
        // re-arm computes the same pair of times.
        waitFor { notes().any { it.title() == "吃药" } && kind(r, 0) != null }
        assertEquals(listOf(next - 15 * MIN, next), times(r))
        assertTrue(notes().any { it.title() == "一次" })
        // The fired one-off and the disabled event must stay unarmed.
        stays { times(o).isEmpty() && times(d).isEmpty() }
    }

    @Test
    fun snoozeArmsAndRefires() {
        val r = insert(EventEntity(title = "开会", baseDate = T, snoozeMinutes = "5,10"))
        main()
        waitFor { kind(r, 0) != null }
        am.fireAlarm(kind(r, 0)!!)
        waitFor { notes().any { it.title() == "开会" } }
        val before = System.currentTimeMillis()
        // Action 1 is the 10-minute snooze.
        notes().single().actions[1].actionIntent.send()
        waitFor { alarms(r).isNotEmpty() }
        // The fired one-off has no alarm of its own left, so the snooze alarm is the only one for
        // r.
        val snooze = alarms(r).single()
        assertEquals(SnoozeReceiver.ACTION_FIRE, shadowOf(snooze.operation).savedIntent.action)
        // The window covers every instant from which the snooze time could have been computed.
        assertTrue(snooze.triggerAtTime in before + 10 * MIN..System.currentTimeMillis() + 10 * MIN)
        am.fireAlarm(snooze)
        // The snoozed notification carries its own prefix and offers the same buttons again.
        waitFor { notes().any { it.title() == "[已延期] 开会" } }
        assertEquals(listOf("延期5分钟", "延期10分钟"), notes().single().buttons())
    }
}
