/*
 * Sends a Pushplus test message using the token currently typed on the settings screen, returning
 * PushUtil's String result with the given timestamp in the body.
 */
package com.velvatro.eventreminder.ui

import com.velvatro.eventreminder.util.PushUtil

/** 发送测试消息（Pushplus） */
internal class SendTestPushPlus(
    private val activity: SettingsActivity,
    private val stamp: String
) : () -> String {
    override fun invoke(): String = with(activity) {
        val token = binding.etPushplus.text.toString().trim()
        PushUtil.sendPushPlus(
            token,
            "事件提醒 测试消息",
            "这是一条来自「事件提醒」App 的测试消息。\n若你能收到，说明微信通道配置成功。\n\n时间：$stamp"
        )
    }
}
