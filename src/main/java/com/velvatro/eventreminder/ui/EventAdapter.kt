/*
 * Shows event reminders as cards in a RecyclerView and turns user taps into the three callbacks
 * passed to the constructor. ListAdapter diffs each new list through DIFF, and onBindViewHolder
 * fills a card from one EventEntity: the time from ScheduleCalculator, the repeat label, the
 * notification channels, the advance and snooze chips from fmtMinutesList, the enabled switch and
 * a SyncStatus badge. Click listeners look up the item by the holder's current position when
 * clicked, not by the entity that was bound, so a recycled holder reports the item it shows now.
 */
package com.velvatro.eventreminder.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.databinding.ItemEventBinding
import com.velvatro.eventreminder.util.ScheduleCalculator
import com.velvatro.eventreminder.util.SyncStatus

class EventAdapter(
    private val onItemClick: (EventEntity) -> Unit,
    private val onToggle: (EventEntity, Boolean) -> Unit,
    private val onDelete: (EventEntity) -> Unit
) : ListAdapter<EventEntity, EventAdapter.VH>(DIFF) {

    companion object {
        /**
         * Rows are matched by id, and a matched row is redrawn only when equals reports a change.
         */
        private val DIFF = object : DiffUtil.ItemCallback<EventEntity>() {
            override fun areItemsTheSame(oldItem: EventEntity, newItem: EventEntity) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: EventEntity, newItem: EventEntity) = oldItem == newItem
        }

        /**
         * Accepts ASCII commas, full-width commas, spaces and ideographic commas as separators,
         * then drops non-numbers, non-positive values and later duplicates. For example, "30,
         * 60,30,abc" becomes [30, 60], which gives "30分钟/1小时". Blank or all-invalid input returns
         * "".
         */
        fun fmtMinutesList(csv: String): String {
            val parts = csv.split(',', '，', ' ', '、')
                .mapNotNull { it.trim().toIntOrNull() }
                .filter { it > 0 }
                .distinct()
            return parts.joinToString("/") { minuteLabel(it) }
        }

        /**
         * Fixed labels cover common values; anything else falls through to genericMin.
         */
        private fun minuteLabel(min: Int): String {
            return when (min) {
                5 -> "5分钟"
                10 -> "10分钟"
                20 -> "20分钟"
                30 -> "30分钟"
                40 -> "40分钟"
                60 -> "1小时"
                90 -> "1.5小时"
                120 -> "2小时"
                180 -> "3小时"
                240 -> "4小时"
                300 -> "5小时"
                360 -> "6小时"
                480 -> "8小时"
                540 -> "9小时"
                720 -> "12小时"
                1080 -> "18小时"
                1440 -> "1天"
                1800 -> "30小时"
                2160 -> "36小时"
                2880 -> "2天"
                4320 -> "3天"
                5760 -> "4天"
                7200 -> "5天"
                8640 -> "6天"
                10080 -> "1周"
                20160 -> "2周"
                30240 -> "3周"
                43200 -> "1月"
                86400 -> "2月"
                129600 -> "1季度"
                else -> genericMin(min)
            }
        }

        /**
         * Weeks are checked before days because every multiple of 10080 is also a multiple of
         * 1440. For example, 50400 gives "5周", 1500 gives "25小时" (1500 % 1440 ≠ 0, 1500 % 60 = 0),
         * and 7 gives "7分钟".
         */
        private fun genericMin(min: Int): String = when {
            min % 10080 == 0 -> "${min / 10080}周"
            min % 1440 == 0 -> "${min / 1440}天"
            min % 60 == 0 -> "${min / 60}小时"
            else -> "${min}分钟"
        }
    }

    /**
     * Listeners are attached once per holder, not on each bind. bindingAdapterPosition is
     * NO_POSITION while the holder is detached from the adapter, so those clicks are ignored.
     */
    inner class VH(val b: ItemEventBinding) : RecyclerView.ViewHolder(b.root) {
        init {
            // 卡片整体点击
            b.root.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onItemClick(getItem(pos))
            }
            // 删除按钮
            b.btnDelete.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onDelete(getItem(pos))
            }
            // 底部 chip 行也响应点击
            b.chipGroupInfo.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onItemClick(getItem(pos))
            }
            // 开关切换启用状态
            b.switchEnabled.setOnCheckedChangeListener { _, isChecked ->
                val pos = bindingAdapterPosition
                // onBindViewHolder replaces this listener every time the holder is bound.
                if (pos != RecyclerView.NO_POSITION) onToggle(getItem(pos), isChecked)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView adds the view itself.
        val binding = ItemEventBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = getItem(position)
        with(holder.b) {
            // Blank titles and contents get placeholder text, so the card never shows an empty
            // line.
            tvTitle.text = e.title.ifBlank { "(无标题)" }
            tvContent.text = e.content.ifBlank { "（无内容）" }

            tvTime.text = ScheduleCalculator.describe(e)

            // Only monthly and longer periods have lunar variants. An unrecognised recurType is
            // labelled the same as a one-time event.
            tvRepeat.text = when (e.recurType) {
                EventEntity.RECUR_ONCE -> "仅一次"
                EventEntity.RECUR_DAILY -> "每天"
                EventEntity.RECUR_EVERY_2_DAYS -> "每2天"
                EventEntity.RECUR_EVERY_3_DAYS -> "每3天"
                EventEntity.RECUR_EVERY_4_DAYS -> "每4天"
                EventEntity.RECUR_EVERY_5_DAYS -> "每5天"
                EventEntity.RECUR_WORKDAY -> "每工作日"
                EventEntity.RECUR_WEEKLY -> "每周"
                EventEntity.RECUR_EVERY_2_WEEKS -> "每2周"
                EventEntity.RECUR_MONTHLY -> if (e.isLunar) "农历每月" else "每月"
                EventEntity.RECUR_EVERY_2_MONTHS -> if (e.isLunar) "农历每2月" else "每2月"
                EventEntity.RECUR_QUARTERLY -> if (e.isLunar) "农历每季度" else "每季度"
                EventEntity.RECUR_EVERY_4_MONTHS -> if (e.isLunar) "农历每4月" else "每4月"
                EventEntity.RECUR_EVERY_5_MONTHS -> if (e.isLunar) "农历每5月" else "每5月"
                EventEntity.RECUR_HALF_YEARLY -> if (e.isLunar) "农历每半年" else "每半年"
                EventEntity.RECUR_YEARLY -> if (e.isLunar) "农历每年" else "每年"
                else -> "仅一次"
            }

            // Enabled channels are listed in a fixed order and joined with "/". With none enabled,
            // the chip shows the local-only label.
            val notifyParts = mutableListOf<String>()
            if (e.notifyEmail) notifyParts.add("邮件")
            if (e.notifyWechat) notifyParts.add("微信")
            if (e.notifyWebhook) notifyParts.add("企微")
            if (e.notifyWxpusher) notifyParts.add("WxPusher")
            if (e.notifyDingtalk) notifyParts.add("钉钉")
            chipNotify.text = if (notifyParts.isEmpty()) "通知 本地" else "通知 " + notifyParts.joinToString("/")

            // 提前 / 延后 都是 chip，没设就隐藏
            val advText = fmtMinutesList(e.advanceMinutes)
            chipAdvance.text = "提前 $advText"
            // The chip is hidden when the list yields nothing, for example "" or "0".
            chipAdvance.visibility = if (advText.isNotEmpty()) View.VISIBLE else View.GONE

            val snoText = fmtMinutesList(e.snoozeMinutes)
            chipSnooze.text = "延后 $snoText"
            chipSnooze.visibility = if (snoText.isNotEmpty()) View.VISIBLE else View.GONE

            // 取消监听后再 setChecked，避免触发
            switchEnabled.setOnCheckedChangeListener(null)
            switchEnabled.isChecked = e.enabled
            // This captures the holder, not e, so a later toggle resolves the item currently at
            // that position.
            switchEnabled.setOnCheckedChangeListener { _, isChecked ->
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onToggle(getItem(pos), isChecked)
                }
            }

            // 同步状态徽章
            val status = SyncStatus.of(e)
            // SyncStatus.of supplies both the badge text and its tint. Tapping the badge shows a
            // long toast with SyncStatus.explain for that text.
            tvSyncStatus.text = status.text
            tvSyncStatus.backgroundTintList = ColorStateList.valueOf(status.color)
            tvSyncStatus.setOnClickListener {
                Toast.makeText(
                    root.context,
                    SyncStatus.explain(status.text),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
