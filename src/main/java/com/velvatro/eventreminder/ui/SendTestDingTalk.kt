/*
 * Sends a DingTalk test message using the webhook and secret currently typed on the settings
 * screen, returning PushUtil's String result.
 */
package com.velvatro.eventreminder.ui

import com.velvatro.eventreminder.util.PushUtil

/** 发送测试消息（钉钉） */
internal class SendTestDingTalk(
    private val activity: SettingsActivity,
    private val stamp: String
) : () -> String {
    override fun invoke(): String = with(activity) {
        // Read at invoke time, so unsaved edits are what gets tested.
        val webhook = binding.etDingtalkWebhook.text.toString().trim()
        val secret = binding.etDingtalkSecret.text.toString().trim()
        PushUtil.sendDingTalk(
            webhook,
            secret,
            "事件提醒 测试消息",
            "### 事件提醒\n\n这是一条来自「事件提醒」App 的钉钉测试推送。\n\n- **时间：** $stamp"
        )
    }
}
