/*
 * Covers the trial and activation rules through LicenseUtil, ActivationActivity and MainActivity.
 * firstLaunchAgo writes the first-launch time straight into the licence preferences the trial
 * checks read, so a test can place itself anywhere in the trial; commit makes the write
 * synchronous. The tests check that an expired trial sends MainActivity to a forced activation
 * screen, that wrong codes never activate, that the trial ends at exactly 30 days, and that the
 * About dialog lists the licence state and the sync labels.
 */
package com.velvatro.eventreminder.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.R
import com.velvatro.eventreminder.util.LicenseUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app = RuntimeEnvironment.getApplication() as Context
    private val prefs = app.getSharedPreferences("license_prefs", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    private fun firstLaunchAgo(ms: Long) = prefs.edit().putLong("first_launch_ms", System.currentTimeMillis() - ms).commit()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun expiredTrialForcesActivationAndBackClosesApp() {
        firstLaunchAgo(31 * day)
        // Only create is run: the licence check already finishes the activity there.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, next.component?.className)
        // The forced flag tells the activation screen it was opened by an expired trial.
        assertTrue(next.getBooleanExtra(ActivationActivity.EXTRA_FORCE, false))
        val act = Robolectric.buildActivity(ActivationActivity::class.java, next).setup().get()
        assertEquals("试用期已结束", act.text(R.id.tvTitle))
        // The reactivate link stays hidden while nothing has been activated.
        assertFalse(act.findViewById<View>(R.id.tvReactivate).isShown)
        // On the forced screen Back finishes the activity, so the app cannot be reached without a
        // code.
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun activationScreenCopiesMachineCodeAndRejectsBadCodes() {
        val act = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val machine = act.text(R.id.tvMachine)
        // The machine code on screen is the one LicenseUtil computes for this device.
        assertEquals(LicenseUtil.getMachineCode(act), machine)
        act.click(R.id.btnCopy)
        val cm = act.getSystemService(ClipboardManager::class.java)
        assertEquals(machine, cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("机器码已复制", ShadowToast.getTextOfLatestToast())

        // An empty field is refused with a prompt before any code is checked.
        act.click(R.id.btnActivate)
        assertEquals("请输入激活码", act.text(R.id.tvStatus))
        // A well-formed but wrong code and a blank, separator-only code must both fail.
        for (bad in listOf("1A2B-3C4D-5E6F-7A8B", " - ")) {
            act.findViewById<EditText>(R.id.etCode).setText(bad)
            act.click(R.id.btnActivate)
            assertFalse(bad, LicenseUtil.isActivated(act))
        }
        assertEquals("激活码不正确，请核对机器码与激活码", act.text(R.id.tvStatus))
    }

    @Test
    fun trialBoundaryAndReactivateReset() {
        // 30 days minus an hour still counts as one day left; at exactly 30 days the trial reads
        // expired and the app is blocked.
        firstLaunchAgo(30 * day - 3_600_000L)
        assertEquals("试用剩余 1 天", LicenseUtil.statusText(app))
        assertTrue(LicenseUtil.canUseApp(app))
        firstLaunchAgo(30 * day)
        assertEquals("试用已到期", LicenseUtil.statusText(app))
        assertFalse(LicenseUtil.canUseApp(app))

        // 重新激活 after a refused code: stays unactivated, clears the message, shows the input again.
        val act = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.etCode).setText("0000-0000-0000-0000")
        act.click(R.id.btnActivate)
        // After a refused code, tapping reactivate clears the message and keeps the input shown;
        // the title reports the ended trial because the clock still sits at 30 days.
        act.click(R.id.tvReactivate)
        assertEquals("", act.text(R.id.tvStatus))
        assertFalse(LicenseUtil.isActivated(act))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.layoutInput).visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.layoutActivated).visibility)
        assertEquals("试用期已结束", act.text(R.id.tvTitle))
    }

    @Test
    fun aboutShowsVersionLicenceAndSyncStates() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Menu item 4 opens the About dialog.
        shadowOf(main).clickMenuItem(4)
        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // A fresh install reports 30 trial days left; the four quoted labels are the sync states.
        for (s in listOf("v2.8", "授权状态：试用剩余 30 天", "「本地」", "「待推送」", "「已同步」", "「待删除」"))
            assertTrue(s, msg.contains(s))
    }
}
