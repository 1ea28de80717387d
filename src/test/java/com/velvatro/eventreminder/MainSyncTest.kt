/*
 * Robolectric tests that drive MainActivity against the server object from hsServer and check the
 * sync flow end to end: the cloud icon's result dialogs, per-row sync badges, the delete dialog's
 * choices, pending-delete retries, auto-sync at launch and the push prompt. Rows are found by
 * laying out the RecyclerView and matching titles, and checks poll with waitFor because the work
 * finishes asynchronously.
 */
package com.velvatro.eventreminder

import android.app.Dialog
import android.view.View
import com.velvatro.eventreminder.TestSupport.waitFor
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.ui.EventAdapter
import com.velvatro.eventreminder.ui.PushPrompt
import com.velvatro.eventreminder.util.*
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainSyncTest {
    private val srv = hsServer()

    @After fun tearDown() { srv.stop(); TestSupport.freshDb() }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.row(title: String): EventAdapter.VH? {
        val rv = binding.recycler
        // A fixed 1080x8000 measure and layout gives the RecyclerView bound children to read
        // without a window, and the tall height lets every test row be bound at once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as EventAdapter.VH }
            .firstOrNull { it.b.tvTitle.text.toString() == title }
    }

    private fun MainActivity.badge(title: String, expected: String) =
        waitFor("$title badge $expected") { row(title)?.b?.tvSyncStatus?.text?.toString() == expected }

    private fun MainActivity.delete(title: String, choice: String, dialog: String = "来自服务器") {
        waitFor("row $title") { row(title) != null }
        row(title)!!.b.btnDelete.performClick()
        hsDialog(dialog).hsClick(choice)
    }

    private fun MainActivity.cloudSync(expect: String): Dialog {
        ShadowDialog.getLatestDialog()?.dismiss()
        binding.ivSyncCloud.performClick()
        return hsDialog(expect)
    }

    /**
     * Binds an ephemeral port and closes it at once, returning the number of a port that was just
     * freed.
     */
    private fun deadPort() = ServerSocket(0).use { it.localPort }.toString()

    @Test
    fun cloudIconSyncKeepsLocalEditAndAsksBeforeMassDelete() {
        srv.hsRec("甲"); srv.hsRec("乙")
        val m = main(); hsConfigure(srv)
        assertTrue(m.cloudSync("同步成功").hsText().contains("新增 2 条，更新 0 条\n服务器共有 2 条提醒"))
        m.badge("甲", "已同步")
        // Toggling the switch edits the row locally, so its badge turns to pending push and the
        // next sync keeps the local value over the server's.
        m.row("甲")!!.b.switchEnabled.performClick()
        m.badge("甲", "待推送")
        assertTrue(m.cloudSync("服务器共有 2 条提醒").hsText().contains("其中 1 条在本机有改动"))
        assertFalse(hsRows().first { it.title == "甲" }.enabled)
        m.badge("甲", "待推送")

        // An empty server list while server-linked rows exist brings up the mass-delete
        // confirmation, and no row is removed until it is confirmed.
        srv.clear()
        val confirm = m.cloudSync("确认删除？")
        assertEquals(2, hsRows().size)
        confirm.hsClick("确认删除")
        waitFor("rows deleted") { hsRows().isEmpty() }
        hsDialog("服务器共有 0 条提醒")
    }

    @Test
    fun deleteBothOrLocalOnlyAndNextSyncDoesNotBringBack() {
        val a = srv.hsRec("甲"); val b = srv.hsRec("乙")
        val m = main(); hsConfigure(srv)
        m.cloudSync("同步成功")
        m.delete("甲", "本地和服务器都删")
        waitFor("甲 deleted") { ShadowToast.getTextOfLatestToast() == "已删除（本机与服务器）" }
        assertTrue(hsRows().none { it.title == "甲" })
        assertNull(srv.reminder(a))
        m.delete("乙", "仅删本机")
        waitFor("乙 gone") { hsRows().none { it.title == "乙" } }
        assertNotNull(srv.reminder(b))
        ShadowDialog.getLatestDialog()?.dismiss()
        // Menu item 8 runs a sync here; the empty rows afterwards show that the record deleted
        // only locally is not brought back.
        shadowOf(m).clickMenuItem(8)
        hsDialog("服务器共有 1 条提醒")
        assertTrue(hsRows().isEmpty())
    }

    @Test
    fun deleteWhileServerDownMarksPendingThenRetryUnmarkOrNextSync() {
        val c = srv.hsRec("丙"); val d = srv.hsRec("丁"); srv.hsRec("戊")
        val m = main(); hsConfigure(srv)
        m.cloudSync("同步成功")
        // With the port pointing at a freed socket, the remote deletes fail, so each row is marked
        // pending delete instead of removed.
        SettingsUtil.set(hsApp, "srv_port", deadPort())
        for (t in listOf("丙", "丁", "戊")) {
            m.delete(t, "本地和服务器都删")
            m.badge(t, "待删除")
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已标记为「待删除」"))
        // Unmarking a pending-delete row restores the synced badge and the enabled flag.
        m.delete("戊", "取消删除标记", "待删除的提醒")
        m.badge("戊", "已同步")
        assertTrue(hsRows().first { it.title == "戊" }.enabled)

        // With the real port restored, 丁 is retried directly and 丙 is purged by the next sync's
        // pass over pending deletes.
        hsConfigure(srv)
        m.delete("丁", "立即重试", "待删除的提醒")
        waitFor("丁 gone") { hsRows().none { it.title == "丁" } }
        assertNull(srv.reminder(d))
        assertTrue(m.cloudSync("同步成功").hsText().contains("清理待删除 1 条"))
        assertNull(srv.reminder(c))
        assertEquals(listOf("戊"), hsRows().map { it.title })
    }

    @Test
    fun failedPendingDeleteStaysQueuedAfterSync() {
        val c = srv.hsRec("丙")
        // Configured with token "ro"; the assertions below expect the remote delete to fail, so
        // the row stays queued as pending delete and the server record survives.
        val m = main(); hsConfigure(srv, token = "ro")
        m.cloudSync("同步成功")
        m.delete("丙", "本地和服务器都删")
        m.badge("丙", "待删除")
        assertTrue(m.cloudSync("同步成功").hsText().contains("有 1 条「待删除」没能从服务器删掉"))
        assertTrue(hsRows().single().pendingDelete)
        m.badge("丙", "待删除")
        assertNotNull(srv.reminder(c))
    }

    @Test
    fun autoSyncOnLaunchOnlyWhenSwitchedOn() {
        srv.hsRec("自动")
        hsConfigure(srv)
        SettingsUtil.setBool(hsApp, SettingsUtil.KEY_SRV_AUTO, false)
        // Sleeping and then polling an always-true condition lets launch work settle before
        // checking that nothing synced with the switch off.
        main(); Thread.sleep(300); waitFor("idle") { true }
        assertTrue(hsRows().isEmpty())
        SettingsUtil.setBool(hsApp, SettingsUtil.KEY_SRV_AUTO, true)
        val m = main()
        waitFor("auto synced") { hsRows().map { it.title } == listOf("自动") }
        m.badge("自动", "已同步")
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("已从服务器同步：") == true }
    }

    @Test
    fun pushPromptAfterSyncPushesEditedAndNewRows() {
        val sid = srv.hsRec("旧")
        val m = main(); hsConfigure(srv)
        m.cloudSync("同步成功")
        runBlocking {
            hsDao.update(hsDao.getByServerId(sid)!!.copy(title = "改", localDirty = true))
            hsDao.insert(EventEntity(title = "新", syncToServer = true))
        }
        // Backing out of the prompt still hands control back to the caller.
        var finished = false
        PushPrompt.show(m) { finished = true }
        hsDialog("需要你确认是否同步到服务器").onBackPressed()
        waitFor("finished after back") { finished }
        // The sync result dialog leads into the push prompt, and one push sends both the edited
        // row and the new row.
        m.cloudSync("同步成功").hsClick("继续：选择要推送的改动")
        hsDialog("需要你确认是否同步到服务器").hsClick("推送到服务器")
        waitFor("pushed") { ShadowToast.getTextOfLatestToast() == "已推送 2 条" }
        assertEquals("改", srv.reminder(sid)["title"])
        assertEquals(setOf("改", "新"), srv.reminders().map { it["title"] }.toSet())
        m.badge("新", "已同步")
    }
}
