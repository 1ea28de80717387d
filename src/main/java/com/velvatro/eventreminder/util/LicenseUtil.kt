/*
 * Decides whether the app may be used by combining a trial window with a device-bound activation
 * flag, both kept in one private SharedPreferences file. The trial is measured from a stored
 * first-launch timestamp, which ensureFirstLaunch must write first; until it does, firstLaunchTime
 * reports the current moment, so the trial always looks fresh. Activation hashes the device's
 * ANDROID_ID together with SALT using SHA-256 and compares the result with the user's input. On a
 * match it stores the flag and the dashed code. canUseApp, isTrialExpired and statusText each
 * combine the activation flag with the count of whole elapsed days.
 */
package com.velvatro.eventreminder.util

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

import java.security.MessageDigest
import java.util.Locale

/**
 * 试用 + 激活码授权工具。
 *
 * 机制：
 * - 首次启动时写入第一次启动时间；30 天试用期内可使用应用。
 * - 试用结束后须输入激活码方可继续使用。
 * - 机器码与字符串 [SALT] 拼接后取 SHA-256，前 8 字节按十六进制分组即为激活码。
 */
object LicenseUtil {
    /** 开发者微信，用于联系获取激活码 */
    const val DEV_WECHAT = "example_dev"

    /** 生成激活码使用的盐值（务必保持与开发者端一致） */
    const val SALT = "YOUR_SALT_HERE"
    const val TRIAL_DAYS = 30
    private const val PREFS = "license_prefs"
    private const val KEY_ACTIVATED = "activated"
    private const val KEY_ACTIVE_CODE = "active_code"
    private const val KEY_FIRST_LAUNCH = "first_launch_ms"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * A null setting falls back to "unknown"; the value is then uppercased and stripped of every
     * non-alphanumeric character, so only A–Z and 0–9 remain.
     */
    fun getMachineCode(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"
        return id.uppercase().replace(Regex("[^A-Za-z0-9]"), "")
    }

    /** 根据机器码计算激活码 */
    fun computeActivationCode(machineCode: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The machine code is uppercased again here, so either case of the same code gives the
        // same digest over the UTF-8 bytes of the code followed by SALT.
        val digest = md.digest((machineCode.uppercase() + SALT).toByteArray(Charsets.UTF_8))
        // Only the first 8 of the 32 digest bytes are kept, each written as two uppercase hex
        // digits, giving exactly 16 characters.
        val hex16 = digest.take(8).joinToString("") { "%02X".format(it) }
        return formatCode(hex16)
    }

    private fun formatCode(hex16: String): String {
        val sb = StringBuilder()
        for (i in hex16.indices) {
            // A dash goes before every fourth character after the first, so "0123456789ABCDEF"
            // becomes "0123-4567-89AB-CDEF", 19 characters long.
            if (i > 0 && i % 4 == 0) sb.append('-')
            sb.append(hex16[i])
        }
        return sb.toString().uppercase()
    }

    fun isActivated(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_ACTIVATED, false)
    }

    /** 记录首次启动时间（仅首次调用生效，用于试用期计算） */
    fun ensureFirstLaunch(context: Context) {
        val p = prefs(context)
        // A missing key reads as 0, and any non-positive value counts as unset, so later calls
        // never move an existing start time.
        if (p.getLong(KEY_FIRST_LAUNCH, 0L) <= 0L) {
            p.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply()
        }
    }

    fun firstLaunchTime(context: Context): Long {
        val t = prefs(context).getLong(KEY_FIRST_LAUNCH, 0L)
        // An unset start returns now, making elapsed time zero and reporting the full trial.
        return if (t <= 0L) System.currentTimeMillis() else t
    }

    private fun elapsedDays(context: Context): Long {
        val elapsedMs = System.currentTimeMillis() - firstLaunchTime(context)
        // A clock set before the stored start gives negative milliseconds, clamped to 0 days;
        // division truncates, so 47 hours counts as 1 day.
        return if (elapsedMs > 0) elapsedMs / DAY_MS else 0L
    }

    /** 试用期剩余天数（已使用过期返回 0） */
    fun trialDaysLeft(context: Context): Int {
        val left = TRIAL_DAYS - elapsedDays(context)
        // With 29 elapsed days this returns 1; with 31 the difference is -1, clamped to 0.
        return if (left < 0) 0 else left.toInt()
    }

    fun isTrialValid(context: Context): Boolean {
        // True for elapsed days 0 through 29; day 30 ends the trial.
        return elapsedDays(context) < TRIAL_DAYS
    }

    /** 是否允许使用应用（激活 或 仍在试用期内） */
    fun canUseApp(context: Context): Boolean {
        return isActivated(context) || isTrialValid(context)
    }

    fun isTrialExpired(context: Context): Boolean {
        return !isActivated(context) && !isTrialValid(context)
    }

    /** 当前状态文案（已激活 / 试用剩余 X 天 / 试用已到期） */
    fun statusText(context: Context): String {
        return when {
            // Checked first so an activated install never shows trial text.
            isActivated(context) -> "已激活"
            isTrialValid(context) -> "试用剩余 ${trialDaysLeft(context)} 天"
            else -> "试用已到期"
        }
    }

    /** 校验激活码，通过则记录为已激活 */
    fun verifyAndActivate(context: Context, input: String): Boolean {
        val machine = getMachineCode(context)
        // Surrounding whitespace is trimmed, case is folded and every dash is dropped, so
        // lowercase input or input without dashes still matches; inner spaces are kept.
        val norm = input.trim().uppercase().replace("-", "")
        val expected = computeActivationCode(machine.uppercase()).replace("-", "")
        val expectedLower = computeActivationCode(machine.lowercase()).replace("-", "")
        if (norm == expected || norm == expectedLower) {
            // The stored code keeps the dashed form returned by computeActivationCode, and
            // getActiveCode returns it later.
            prefs(context).edit()
                .putBoolean(KEY_ACTIVATED, true)
                .putString(KEY_ACTIVE_CODE, if (norm == expected) computeActivationCode(machine.uppercase()) else computeActivationCode(machine.lowercase()))
                .apply()
            return true
        }
        return false
    }

    fun getActiveCode(context: Context): String {
        // Empty when the app was never activated or after reset.
        return prefs(context).getString(KEY_ACTIVE_CODE, "") ?: ""
    }

    /** 重置为未激活 */
    fun reset(context: Context) {
        // Only the flag and the code are cleared; the first-launch time stays, so the install
        // returns to whatever trial days remain.
        prefs(context).edit().putBoolean(KEY_ACTIVATED, false).remove(KEY_ACTIVE_CODE).apply()
    }

    /**
     * Every read and write opens the same "license_prefs" file; apply() writes to disk in the
     * background, but later reads see the new values at once.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
