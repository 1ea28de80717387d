/*
 * Robolectric test that starts MainActivity on a freshly reset database and checks that the list
 * shows its empty view and the trial label reads 30 days remaining.
 */
package com.velvatro.eventreminder

import android.view.View
import com.velvatro.eventreminder.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Resets both before and after each test, so no rows carry over between tests.
     */
    @Before @After fun freshDb() = TestSupport.freshDb()

    @Test
    fun freshInstallShowsEmptyListAndTrial() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("empty view") { activity.binding.emptyView.visibility == View.VISIBLE }
        assertEquals("试用剩余 30 天", activity.binding.tvTrialStatus.text.toString())
    }
}
