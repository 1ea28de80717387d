/*
 * Checks backup and restore in both formats: Excel through MainActivity's menu and JSON through
 * SettingsActivity. The shadow ContentResolver serves byte arrays as documents: outUri collects
 * what an export writes into out, and inUri hands those bytes, or any others, to an import. pick
 * answers the document picker the activity just opened with one of these URIs; the test then waits
 * for the toast, reads the file back, and checks that imported rows equal the seeds and have
 * alarms. Failures must show as toast or status text, keep the stored last-backup status and add
 * no rows.
 */
package com.velvatro.eventreminder.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.R
import com.velvatro.eventreminder.TestSupport
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.util.BackupUtil
import com.velvatro.eventreminder.util.ExcelUtil
import com.velvatro.eventreminder.util.SettingsUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * JUnit builds a new instance per test, so the output buffer and its registered URI are fresh
     * each time.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val out = ByteArrayOutputStream()
    private val outUri = Uri.parse("content://files/out").also { shadowOf(app.contentResolver).registerOutputStream(it, out) }
    /**
     * One daily solar event with advance and email flags and one yearly lunar event with sound off
     * and custom snooze values, so a round trip touches many columns.
     */
    private val seeds = listOf(
        EventEntity(title = "交房租", content = "1号", hour = 8, minute = 30, baseDate = 1_700_000_000_000L,
            recurType = EventEntity.RECUR_DAILY, advanceMinutes = "0,30", notifyEmail = true, note = "n", createdAt = 1_600_000_000_000L),
        EventEntity(title = "生日", isLunar = true, recurType = EventEntity.RECUR_YEARLY, recurArg = 815,
            soundOn = false, snoozeMinutes = "5,15", createdAt = 1_600_000_001_000L),
    )

    private fun resetDb() = TestSupport.freshDb()

    /**
     * Each test starts on an empty database with the notification permission granted.
     */
    @Before fun setUp() { resetDb(); shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    @After fun tearDown() = resetDb()


    private fun toastIs(t: String) = ShadowToast.getTextOfLatestToast()?.toString() == t
    private fun all() = runBlocking { app.repository.getAll() }
    /**
     * Inserts through the repository, as the app does.
     */
    private fun seed() = runBlocking { seeds.forEach { app.repository.insert(it) } }

    private fun inUri(bytes: ByteArray) = Uri.parse("content://files/in").also {
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) }
    }

    /** Answers the document picker the activity just opened with [uri]. */
    private fun pick(a: Activity, uri: Uri, action: String) {
        // nextStartedActivityForResult removes the request it returns, so each pick consumes
        // exactly one picker launch.
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(action, req.action)
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Imported rows are new rows equal to the seeds, each with its alarm armed. */
    private fun assertImported() {
        // Seeded rows come first in getAll, so the imported copies are the rows after them.
        val added = all().drop(seeds.size)
        // Ids are zeroed so rows compare by content alone; an import must add new rows rather than
        // overwrite the seeds.
        assertEquals(seeds, added.map { it.copy(id = 0) })
        val codes = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).requestCode }
        // Each imported row needs an alarm whose request code is 100 times its id, e.g. id 3 needs
        // code 300.
        added.forEach { assertTrue("alarm for ${it.id}", (it.id * 100).toInt() in codes) }
    }

    @Test
    fun excelExportAndImportFromMainMenu() {
        seed()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Menu item 5 starts the Excel export, which opens a create-document picker.
        shadowOf(main).clickMenuItem(5)
        pick(main, outUri, Intent.ACTION_CREATE_DOCUMENT)
        waitFor { toastIs("已导出 2 条到 Excel 文件") }
        val rows = ReadableWorkbook(ByteArrayInputStream(out.toByteArray())).use { wb -> wb.firstSheet.read() }
        assertEquals(JSONArray(BackupUtil.exportToJson(seeds)).getJSONObject(0).keys().asSequence().toList(),
            rows[0].map { it.rawValue })
        // Parsing the written bytes must give back the seeds.
        assertEquals(seeds, ExcelUtil.parse(out.toByteArray()).map { it.copy(id = 0) })

        // Menu item 6 imports the file just written.
        shadowOf(main).clickMenuItem(6)
        pick(main, inUri(out.toByteArray()), Intent.ACTION_OPEN_DOCUMENT)
        waitFor { toastIs("已导入 2 条") }
        assertImported()
    }

    @Test
    fun jsonBackupAndRestoreFromSettings() {
        seed()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<TextView>(R.id.btnExportJson).performClick()
        pick(s, outUri, Intent.ACTION_CREATE_DOCUMENT)
        waitFor { toastIs("已导出 2 条到所选文件") }
        assertEquals(seeds.map { it.title }, BackupUtil.importFromJson(out.toString("UTF-8")).map { it.title })
        // The stored status starts with the count, followed by a bracketed part.
        assertTrue(SettingsUtil.backupLast(app).startsWith("已导出 2 条（"))

        // A second settings screen shows that the status is kept and displayed on creation.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val status = again.findViewById<TextView>(R.id.tvBackupStatus)
        assertEquals("上次备份操作：" + SettingsUtil.backupLast(app), status.text.toString())
        again.findViewById<TextView>(R.id.btnImportJson).performClick()
        pick(again, inUri(out.toByteArray()), Intent.ACTION_OPEN_DOCUMENT)
        waitFor { toastIs("已导入 2 条") }
        // Importing refreshes the status text on the screen that is already open.
        assertTrue(status.text.startsWith("已导入 2 条（"))
        assertImported()
    }

    @Test
    fun brokenFilesAndFailedExportAreReported() {
        // Bytes that are neither a workbook nor a JSON backup.
        val junk = inUri("not a backup".toByteArray())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(6)
        pick(main, junk, Intent.ACTION_OPEN_DOCUMENT)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Excel 导入失败：") == true }
        // A write that fails is reported, not thrown out of the export.
        val full = Uri.parse("content://files/full").also {
            shadowOf(app.contentResolver).registerOutputStream(it, object : OutputStream() {
                // Every write throws, so the export fails on its first byte.
                override fun write(b: Int) = throw IOException("磁盘已满")
            })
        }
        shadowOf(main).clickMenuItem(5)
        pick(main, full, Intent.ACTION_CREATE_DOCUMENT)
        // The IOException message is passed into the toast.
        waitFor { toastIs("Excel 导出失败：磁盘已满") }

        // A known status value, to show that failed operations leave it alone.
        SettingsUtil.set(app, SettingsUtil.KEY_BACKUP_LAST, "earlier")
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val status = s.findViewById<TextView>(R.id.tvBackupStatus)
        s.findViewById<TextView>(R.id.btnImportJson).performClick()
        pick(s, junk, Intent.ACTION_OPEN_DOCUMENT)
        waitFor { status.text.startsWith("导入失败：") }
        // A document no provider serves cannot be written: the export fails, the saved status stays.
        s.findViewById<TextView>(R.id.btnExportJson).performClick()
        // No stream is registered for this authority, so opening it for writing fails.
        pick(s, Uri.parse("content://nowhere/x"), Intent.ACTION_CREATE_DOCUMENT)
        waitFor { status.text.startsWith("导出失败：") }
        assertEquals("earlier", SettingsUtil.backupLast(app))
        // None of the failed imports added rows.
        assertEquals(0, all().size)
    }
}
