/*
 * Sends a WxPusher test message with the typed token, uids and topics, returning PushUtil's String
 * result.
 */
package com.velvatro.eventreminder.ui

import com.velvatro.eventreminder.util.PushUtil

/** 发送测试消息（WxPusher） */
internal class SendTestWxPusher(
    private val activity: SettingsActivity,
    private val stamp: String
) : () -> String {
    override fun invoke(): String = with(activity) {
        val token = binding.etWxpusherToken.text.toString().trim()
        val content = "这是一条来自「事件提醒」App 的 WxPusher 测试推送。\n若你能收到，说明 WxPusher 通道配置成功。\n时间：$stamp"
        // Uids and topics are passed as single trimmed strings, without splitting here.
        val uids = binding.etWxpusherUids.text.toString().trim()
        val topics = binding.etWxpusherTopics.text.toString().trim()
        PushUtil.sendWxPusher(
            token,
            "事件提醒 测试消息",
            content,
            uids,
            topics
        )
    }
}
