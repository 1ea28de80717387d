/*
 * Sends a test email using the SMTP host, port, user, password and recipient currently typed on
 * the settings screen, returning PushUtil's String result.
 */
package com.velvatro.eventreminder.ui

import com.velvatro.eventreminder.util.PushUtil

/** 发送测试邮件 */
internal class SendTestEmail(
    private val activity: SettingsActivity,
    private val stamp: String
) : () -> String {
    override fun invoke(): String = with(activity) {
        val host = binding.etSmtpHost.text.toString().trim()
        val port = binding.etSmtpPort.text.toString().trim()
        val user = binding.etSmtpUser.text.toString().trim()
        // Unlike the other fields the password is not trimmed, so surrounding spaces are sent as
        // typed.
        val pass = binding.etSmtpPass.text.toString()
        val to = binding.etMailTo.text.toString().trim()
        PushUtil.sendEmail(
            host, port, user, pass, to,
            "事件提醒 测试邮件",
            "这是一封来自「事件提醒」App 的测试邮件。\n若你能收到，说明邮件通道配置成功。\n\n时间：$stamp"
        )
    }
}
