/*
 * Thin wrapper that forwards info, warning and error messages, with an optional throwable, to
 * android.util.Log.
 */
package com.velvatro.eventreminder.util

import android.util.Log

/** 调试日志：转发到 android.util.Log。 */
object DebugLog {
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
}
