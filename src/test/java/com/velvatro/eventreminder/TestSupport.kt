package com.velvatro.eventreminder

import com.velvatro.eventreminder.data.AppDatabase
import com.velvatro.eventreminder.databinding.ItemEventBinding
import com.velvatro.eventreminder.ui.EventAdapter
import org.robolectric.shadows.ShadowLooper

/** Test plumbing shared by the test classes. */
object TestSupport {
    /** Runs the main looper until [cond] holds: the app works in coroutines, Room and background threads. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); if (cond()) return; Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    /** AppDatabase is a process-wide singleton that outlives each Robolectric test: drop it. */
    fun freshDb() = AppDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true; (get(null) as AppDatabase?)?.close(); set(null, null)
    }

    /** The bound row [i] of MainActivity's list. */
    fun row(m: MainActivity, i: Int): ItemEventBinding {
        m.binding.recycler.scrollToPosition(i)
        waitFor("row $i") { m.binding.recycler.findViewHolderForAdapterPosition(i) != null }
        return (m.binding.recycler.findViewHolderForAdapterPosition(i) as EventAdapter.VH).b
    }
}
