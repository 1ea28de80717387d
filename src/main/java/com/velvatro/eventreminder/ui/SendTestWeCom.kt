/*
 * Sends a WeCom test message using the key currently typed on the settings screen, returning
 * PushUtil's String result; title and body share one text.
 */
package com.velvatro.eventreminder.ui

import com.velvatro.eventreminder.util.PushUtil

/** 发送测试消息（企业微信） */
internal class SendTestWeCom(
    private val activity: SettingsActivity,
    private val stamp: String
) : () -> String {
    override fun invoke(): String = with(activity) {
        val key = binding.etWecom.text.toString().trim()
        PushUtil.sendWeCom(
            key,
            "【事件提醒 测试消息】\n若你能收到，说明企业微信通道配置成功。\n时间：$stamp"
        )
    }
}
