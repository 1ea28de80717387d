/*
 * Runs the screen that creates or edits one reminder. It collects the title, content, time, a
 * solar or lunar start date, a repeat mode with its argument, notification channels, advance and
 * snooze minute lists and a sync-to-server flag. It then writes an EventEntity through the app
 * repository and reschedules its alarm. Pickers and checkboxes change plain fields (hour, minute,
 * selected date, baseDate, repeatPos, editing*), and save() reads those fields back. In edit mode,
 * loadEvent fills the form asynchronously over the defaults set in onCreate. After a save, the
 * screen warns about unconfigured channels, then finishes, uploads through PushPrompt or asks the
 * user first.
 */
package com.velvatro.eventreminder.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.nlf.calendar.Lunar
import com.nlf.calendar.Solar
import com.velvatro.eventreminder.App
import com.velvatro.eventreminder.data.EventEntity
import com.velvatro.eventreminder.databinding.ActivityAddEditBinding
import com.velvatro.eventreminder.util.AlarmScheduler
import com.velvatro.eventreminder.util.SettingsUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

class AddEditEventActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddEditBinding
    /**
     * Casts application to App, so the activity only works inside that application class; the
     * repository is first touched inside coroutines.
     */
    private val repo by lazy { (application as App).repository }
    /**
     * 0 means a new event. Any other value is the row being edited; save() uses it to choose
     * insert or update and to skip the past-time check.
     */
    private var editId: Long = 0L

    private var hour = 9
    private var minute = 0
    /**
     * Local-midnight millis of the solar date that the selected Y/M/D stands for; lunar selections
     * are converted before being stored here.
     */
    private var baseDate: Long = 0L
    /**
     * Index into repeatItems, not a recur constant; convert it with posToType before use.
     */
    private var repeatPos = 0
    /**
     * Carried over from the loaded event so save() keeps it; a blank value marks a local event and
     * drives the sync lock and hint text.
     */
    private var editingServerId: String = ""
    private var editingCreatedAt: Long = 0L
    private var editingEnabled: Boolean = true

    /**
     * Month is 1-based. When the lunar checkbox is checked, these numbers are read as a lunar
     * date.
     */
    private var selectedYear = 0
    private var selectedMonth = 0
    private var selectedDay = 0

    private val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
    private val sdfTime = SimpleDateFormat("HH:mm", Locale.CHINESE)

    /**
     * Position order must match posToType/typeToPos exactly (0 none … 15 yearly), or labels and
     * stored types drift apart.
     */
    private val repeatItems = listOf(
        "无", "每天", "每两天", "每三天", "每四天", "每五天", "每工作日",
        "每周", "每两周",
        "每月", "每两月", "每季度", "每四个月", "每五个月", "每半年", "每年"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Spinner position p stands for month p+1 in yearly repeats.
        val monthItems = (1..12).map { "${it}月" }
        binding.spMonth.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, monthItems)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // 默认时间 = 1小时后
        val cal = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        // Minute is forced to 0 after adding one hour, so 14:37 gives a default of 15:00, and
        // 23:30 moves the default date to the next day.
        hour = cal.get(Calendar.HOUR_OF_DAY)
        minute = 0
        selectedYear = cal.get(Calendar.YEAR)
        selectedMonth = cal.get(Calendar.MONTH) + 1
        selectedDay = cal.get(Calendar.DAY_OF_MONTH)
        // The lunar checkbox is still unchecked here, so the default date is read as solar.
        recomputeBaseDate()
        updateTimeLabel()
        binding.tvRepeat.text = repeatItems[0]

        binding.layoutDate.setOnClickListener { showDatePicker() }
        binding.layoutTime.setOnClickListener { showTimePicker() }
        binding.layoutRepeat.setOnClickListener { showRepeatPicker() }

        // Toggling reinterprets the same Y/M/D numbers rather than converting them. For example,
        // 2024-03-10 becomes lunar month 3 day 10 of 2024, turned into its solar date. The
        // month-day labels are refreshed as well.
        binding.checkboxLunar.setOnCheckedChangeListener { _, _ ->
            recomputeBaseDate()
            updateVisibility(posToType(repeatPos))
        }

        binding.btnConfirm.setOnClickListener { save() }
        binding.btnCancel.setOnClickListener { finish() }

        // 「同步到服务器」默认跟随「服务器是否已配置」：
        // 没配服务器时默认不勾；配了服务器时默认勾。
        setupSyncCheckbox()

        // In edit mode, loadEvent runs asynchronously, so the defaults set above show until the
        // stored values replace them.
        if (intent.hasExtra("event_id")) {
            editId = intent.getLongExtra("event_id", 0)
            supportActionBar?.title = "编辑提醒"
            loadEvent()
        } else {
            supportActionBar?.title = "新建提醒"
            // A new event starts as one-time, so only the date row is visible.
            updateVisibility(EventEntity.RECUR_ONCE)
        }
    }

    private fun updateTimeLabel() {
        // Today's calendar is used only as a carrier for hour and minute so they can be formatted
        // as HH:mm.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        binding.tvTime.text = sdfTime.format(cal.time)
    }

    private fun recomputeBaseDate() {
        val cal = parseDateInput(selectedYear, selectedMonth, selectedDay, binding.checkboxLunar.isChecked)
        baseDate = cal.timeInMillis
        binding.tvDate.text = sdfDate.format(baseDate)
    }

    /**
     * Lunar input is converted through Lunar.fromYmd(...).solar. If the library throws on an
     * impossible lunar date, the same numbers are used as a solar date. Time fields are zeroed so
     * the result is local midnight. Calendar is lenient by default, so a day such as Feb 30 rolls
     * over into March instead of failing.
     */
    private fun parseDateInput(year: Int, month: Int, day: Int, isLunar: Boolean): Calendar {
        if (isLunar) {
            try {
                val solar = Lunar.fromYmd(year, month, day).solar
                return Calendar.getInstance().apply {
                    set(solar.year, solar.month - 1, solar.day, 0, 0, 0)
                    set(Calendar.MILLISECOND, 0)
                }
            } catch (e: Exception) {
                // 非法日期，退化为公历
            }
        }
        return Calendar.getInstance().apply {
            set(year, month - 1, day, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    private fun updateVisibility(type: Int) {
        binding.layoutDate.isVisible = (type == EventEntity.RECUR_ONCE)
        // Weekday chips apply only to the weekly and every-two-weeks repeats.
        binding.chipGroupWeek.isVisible = (type == EventEntity.RECUR_WEEKLY || type == EventEntity.RECUR_EVERY_2_WEEKS) // 每周/每两周
        // 按月类（9 每月 / 10 每两月 / 11 每季度 / 12 每四月 / 13 每五月 / 14 每半年）显示「每月第N日」，15 每年显示月+日
        binding.layoutMonthDay.isVisible = (type in EventEntity.RECUR_MONTHLY..EventEntity.RECUR_HALF_YEARLY)
        // Labels are rewritten even while the row is hidden, so they are already correct when it
        // is shown.
        val lunarPrefix = if (binding.checkboxLunar.isChecked) "农历" else ""
        binding.tvMonthDayLabel.text = "${lunarPrefix}每月第"
        binding.tvMonthDaySuffix.text = if (binding.checkboxLunar.isChecked) "日（农历）" else "日"
        binding.layoutYear.isVisible = (type == EventEntity.RECUR_YEARLY)
    }

    private fun showDatePicker() {
        // DatePickerDialog months are 0-based, so the value is stored with +1 and passed back with
        // -1. Picked numbers are stored as they are and read as lunar if the box is checked.
        DatePickerDialog(this, { _, year, month, day ->
            selectedYear = year
            selectedMonth = month + 1
            selectedDay = day
            recomputeBaseDate()
        }, selectedYear, selectedMonth - 1, selectedDay).show()
    }

    private fun showTimePicker() {
        // The final argument selects the 24-hour clock.
        TimePickerDialog(this, { _, h, m ->
            hour = h; minute = m
            updateTimeLabel()
        }, hour, minute, true).show()
    }

    private fun showRepeatPicker() {
        AlertDialog.Builder(this)
            .setTitle("循环")
            .setItems(repeatItems.toTypedArray()) { _, pos ->
                repeatPos = pos
                binding.tvRepeat.text = repeatItems[pos]
                updateVisibility(posToType(pos))
            }.show()
    }

    private fun loadEvent() {
        lifecycleScope.launch {
            // If no row exists for editId, the coroutine stops and the form keeps its defaults.
            val event = repo.getById(editId) ?: return@launch
            binding.etTitle.setText(event.title)
            binding.etContent.setText(event.content)
            editingServerId = event.serverId
            editingCreatedAt = event.createdAt
            editingEnabled = event.enabled
            hour = event.hour
            minute = event.minute
            binding.checkboxLunar.isChecked = event.isLunar
            baseDate = event.baseDate

            val c = Calendar.getInstance().apply { timeInMillis = baseDate }
            // A lunar event stores a solar baseDate. It is converted back to lunar Y/M/D so the
            // pickers and later recomputation work in lunar numbers.
            if (event.isLunar) {
                val lunar = Solar.fromYmd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).lunar
                selectedYear = lunar.year
                selectedMonth = lunar.month
                selectedDay = lunar.day
            } else {
                selectedYear = c.get(Calendar.YEAR)
                selectedMonth = c.get(Calendar.MONTH) + 1
                selectedDay = c.get(Calendar.DAY_OF_MONTH)
            }
            // Always shows the solar date, even for lunar events.
            binding.tvDate.text = sdfDate.format(baseDate)
            updateTimeLabel()

            repeatPos = typeToPos(event.recurType)
            binding.tvRepeat.text = repeatItems[repeatPos]
            updateVisibility(posToType(repeatPos))

            when (event.recurType) {
                // The meaning of recurArg depends on the type: weekday bitmask, day of month, or
                // month*100+day. For example, 1225 selects spinner position 11 and day 25;
                // coerceIn keeps a bad month inside 1..12.
                EventEntity.RECUR_WEEKLY, EventEntity.RECUR_EVERY_2_WEEKS -> setChipsChecked(binding.chipGroupWeek, event.recurArg)
                in EventEntity.RECUR_MONTHLY..EventEntity.RECUR_HALF_YEARLY -> binding.etDay.setText(event.recurArg.toString())
                EventEntity.RECUR_YEARLY -> {
                    binding.spMonth.setSelection((event.recurArg / 100).coerceIn(1, 12) - 1)
                    binding.etDayY.setText((event.recurArg % 100).toString())
                }
            }

            binding.checkboxEmail.isChecked = event.notifyEmail
            binding.checkboxWechat.isChecked = event.notifyWechat
            binding.checkboxWebhook.isChecked = event.notifyWebhook
            binding.checkboxWxpusher.isChecked = event.notifyWxpusher
            binding.checkboxDingtalk.isChecked = event.notifyDingtalk
            // Advance and snooze are CSV strings; "0" or empty means off, which matches what
            // save() writes.
            binding.checkboxAdvance.isChecked = event.advanceMinutes != "0" && event.advanceMinutes.isNotEmpty()
            if (binding.checkboxAdvance.isChecked) setChipsChecked(binding.chipGroupAdvance, event.advanceMinutes)
            binding.checkboxSnooze.isChecked = event.snoozeMinutes.isNotEmpty() && event.snoozeMinutes != "0"
            if (binding.checkboxSnooze.isChecked) setChipsChecked(binding.chipGroupSnooze, event.snoozeMinutes)
            // 同步状态：已关联服务器→锁定勾选；本地事件→按存储值还原
            if (event.serverId.isNotBlank()) {
                lockSyncForServerLinked()
            } else {
                binding.checkboxSyncToServer.isChecked = event.syncToServer
                binding.checkboxSyncToServer.isEnabled = SettingsUtil.serverConfigured(this@AddEditEventActivity)
                updateSyncHint()
            }
        }
    }

    /** 「同步到服务器」复选框：默认按服务器是否已配置决定初值与可用性，并随勾选变化刷新说明文字。 */
    private fun setupSyncCheckbox() {
        // The listener is attached before isChecked is set below, so any later change refreshes
        // the hint.
        binding.checkboxSyncToServer.setOnCheckedChangeListener { _, _ -> updateSyncHint() }
        val configured = SettingsUtil.serverConfigured(this)
        binding.checkboxSyncToServer.isEnabled = configured
        binding.checkboxSyncToServer.isChecked = configured
        updateSyncHint()
    }

    /** 编辑一条服务器来源的提醒：强制保持勾选，不允许取消。 */
    private fun lockSyncForServerLinked() {
        // Forced on even if no server is configured; save() also ORs in the server-linked state.
        binding.checkboxSyncToServer.isChecked = true
        binding.checkboxSyncToServer.isEnabled = false
        updateSyncHint()
    }

    /** 根据当前选择刷新「同步到服务器」下的那句说明。 */
    private fun updateSyncHint() {
        // Checks run in priority order: the server-linked state wins over the unconfigured state,
        // which wins over the checkbox state.
        binding.tvSyncHint.text = when {
            editingServerId.isNotBlank() ->
                "该提醒已在服务器上，无法在此取消同步。如需从服务器移除，请直接删除该提醒。"
            !SettingsUtil.serverConfigured(this) ->
                "尚未在「设置 → 服务器同步」里配置服务器，现在只能保存为「本地」。"
            binding.checkboxSyncToServer.isChecked ->
                "已勾选：保存后状态为「待推送」，同步时会上传到服务器，手机 / 电脑都能看到。"
            else ->
                "未勾选：仅保存在本机，状态为「本地」，同步时自动忽略、永不上传。"
        }
    }

    /**
     * Each chip's tag is a numeric string holding one bit. Tags that are not numbers count as 0
     * and are never checked. For example, mask 5 checks the chips tagged "1" and "4".
     */
    private fun setChipsChecked(group: ChipGroup, mask: Int) {
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            val bit = (chip.tag as? String)?.toIntOrNull() ?: 0
            chip.isChecked = (mask and bit) != 0
        }
    }

    /**
     * For example, "5,30" checks the chips tagged 5 and 30; entries that are not numbers are
     * dropped.
     */
    private fun setChipsChecked(group: ChipGroup, csv: String) {
        val selected = csv.split(',').mapNotNull { it.toIntOrNull() }.toSet()
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            val value = (chip.tag as? String)?.toIntOrNull() ?: 0
            chip.isChecked = value in selected
        }
    }

    /**
     * Output is sorted ascending, so checking 30 then 5 gives "5,30". With nothing checked it
     * returns an empty string, which callers turn into "0".
     */
    private fun readChipsCsv(group: ChipGroup): String {
        val values = mutableListOf<Int>()
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            if (chip.isChecked) (chip.tag as? String)?.toIntOrNull()?.let { values.add(it) }
        }
        return values.sorted().joinToString(",")
    }

    /**
     * ORs the tags of the seven named day chips rather than walking the group. The tags must be
     * distinct bits, and 0 means no day was chosen, which save() rejects.
     */
    private fun readWeekMask(): Int {
        var mask = 0
        listOf(
            binding.chipSun, binding.chipMon, binding.chipTue, binding.chipWed,
            binding.chipThu, binding.chipFri, binding.chipSat
        ).forEach { if (it.isChecked) mask = mask or ((it.tag as? String)?.toIntOrNull() ?: 0) }
        return mask
    }

    /**
     * Any position above 14 maps to yearly.
     */
    private fun posToType(pos: Int): Int = when (pos) {
        0 -> EventEntity.RECUR_ONCE // 无
        1 -> EventEntity.RECUR_DAILY // 每天
        2 -> EventEntity.RECUR_EVERY_2_DAYS // 每两天
        3 -> EventEntity.RECUR_EVERY_3_DAYS // 每三天
        4 -> EventEntity.RECUR_EVERY_4_DAYS // 每四天
        5 -> EventEntity.RECUR_EVERY_5_DAYS // 每五天
        6 -> EventEntity.RECUR_WORKDAY // 每工作日
        7 -> EventEntity.RECUR_WEEKLY // 每周
        8 -> EventEntity.RECUR_EVERY_2_WEEKS // 每两周
        9 -> EventEntity.RECUR_MONTHLY // 每月
        10 -> EventEntity.RECUR_EVERY_2_MONTHS // 每两月
        11 -> EventEntity.RECUR_QUARTERLY // 每季度
        12 -> EventEntity.RECUR_EVERY_4_MONTHS // 每四个月
        13 -> EventEntity.RECUR_EVERY_5_MONTHS // 每五个月
        14 -> EventEntity.RECUR_HALF_YEARLY // 每半年
        else -> EventEntity.RECUR_YEARLY // 每年
    }

    /**
     * Unknown types, and RECUR_ONCE, map to position 0.
     */
    private fun typeToPos(type: Int): Int = when (type) {
        EventEntity.RECUR_DAILY -> 1
        EventEntity.RECUR_EVERY_2_DAYS -> 2
        EventEntity.RECUR_EVERY_3_DAYS -> 3
        EventEntity.RECUR_EVERY_4_DAYS -> 4
        EventEntity.RECUR_EVERY_5_DAYS -> 5
        EventEntity.RECUR_WORKDAY -> 6
        EventEntity.RECUR_WEEKLY -> 7
        EventEntity.RECUR_EVERY_2_WEEKS -> 8
        EventEntity.RECUR_MONTHLY -> 9
        EventEntity.RECUR_EVERY_2_MONTHS -> 10
        EventEntity.RECUR_QUARTERLY -> 11
        EventEntity.RECUR_EVERY_4_MONTHS -> 12
        EventEntity.RECUR_EVERY_5_MONTHS -> 13
        EventEntity.RECUR_HALF_YEARLY -> 14
        EventEntity.RECUR_YEARLY -> 15
        else -> 0
    }

    /**
     * Validation runs in order (title, weekdays, future time) and returns early with an error or
     * toast, so nothing is written.
     */
    private fun save() {
        val title = binding.etTitle.text.toString().trim()
        if (title.isEmpty()) { binding.etTitle.error = "请输入事件"; return }

        var recurArg = 0
        val recurType = posToType(repeatPos)
        when (recurType) {
            EventEntity.RECUR_WEEKLY, EventEntity.RECUR_EVERY_2_WEEKS -> {
                recurArg = readWeekMask()
                if (recurArg == 0) { Toast.makeText(this, "请至少选择一个星期", Toast.LENGTH_SHORT).show(); return }
            }
            in EventEntity.RECUR_MONTHLY..EventEntity.RECUR_HALF_YEARLY -> {
                // Lunar months are capped at 30 days. For example, "35" becomes 31 (solar) or 30
                // (lunar), and blank or non-numeric input becomes 1.
                val max = if (binding.checkboxLunar.isChecked) 30 else 31
                recurArg = binding.etDay.text.toString().toIntOrNull()?.coerceIn(1, max) ?: 1
            }
            EventEntity.RECUR_YEARLY -> {
                val m = binding.spMonth.selectedItemPosition + 1
                val max = if (binding.checkboxLunar.isChecked) 30 else 31
                val d = binding.etDayY.text.toString().toIntOrNull()?.coerceIn(1, max) ?: 1
                // For example, March 8 is stored as 308.
                recurArg = m * 100 + d
            }
        }

        // Only one-time events combine baseDate with hour and minute for the future check, and
        // only new events are rejected; an edited event may keep a past time.
        if (recurType == EventEntity.RECUR_ONCE) {
            val cal = Calendar.getInstance().apply {
                timeInMillis = baseDate
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            if (cal.timeInMillis <= System.currentTimeMillis() && editId == 0L) {
                Toast.makeText(this, "提醒时间需晚于当前时间", Toast.LENGTH_SHORT).show(); return
            }
        }

        // An unchecked section and a checked section with no chips both store "0", the value
        // loadEvent treats as off.
        val advanceCsv = if (binding.checkboxAdvance.isChecked) readChipsCsv(binding.chipGroupAdvance).ifEmpty { "0" } else "0"
        val snoozeCsv = if (binding.checkboxSnooze.isChecked) readChipsCsv(binding.chipGroupSnooze).ifEmpty { "0" } else "0"

        // Read on the main thread before the coroutine starts.
        val syncToServer = binding.checkboxSyncToServer.isChecked

        lifecycleScope.launch {
            val isServerLinked = editingServerId.isNotBlank()
            // The constructor is positional, so the argument order must match EventEntity's
            // declaration. createdAt is kept on edit and set to now for new rows, serverId is
            // carried over, and the update timestamp is always now.
            val event = EventEntity(
                editId,
                title,
                binding.etContent.text.toString().trim(),
                editingEnabled,
                hour,
                minute,
                baseDate,
                binding.checkboxLunar.isChecked,
                recurType,
                recurArg,
                advanceCsv,
                snoozeCsv,
                true,
                true,
                "",
                binding.checkboxEmail.isChecked,
                binding.checkboxWechat.isChecked,
                binding.checkboxWebhook.isChecked,
                binding.checkboxWxpusher.isChecked,
                binding.checkboxDingtalk.isChecked,
                "",
                if (editId == 0L) System.currentTimeMillis() else editingCreatedAt,
                editingServerId,
                isServerLinked,
                System.currentTimeMillis(),
                // 服务器来源的提醒必须同步回去（勾选强制开且禁用）；本地事件跟随用户的选择。
                isServerLinked || syncToServer,
                false
            )
            // Editing cancels the old alarm and reschedules only if the event is enabled.
            // Inserting schedules a copy carrying the new id, because the built entity still has
            // id 0. Either branch yields the id used for pushing.
            val saved = if (editId != 0L) {
                repo.update(event)
                AlarmScheduler.cancel(this@AddEditEventActivity, editId)
                if (event.enabled) AlarmScheduler.schedule(this@AddEditEventActivity, event)
                editId
            } else {
                val newId = repo.insert(event)
                AlarmScheduler.schedule(this@AddEditEventActivity, event.copy(id = newId))
                newId
            }
            // 保存成功但缺少渠道配置时给一次轻提示
            val missing = missingPushConfig()
            if (missing.isNotEmpty()) {
                Toast.makeText(
                    this@AddEditEventActivity,
                    "已保存；但${missing.joinToString("、")}未在「设置」里配置，无法推送",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(this@AddEditEventActivity, "已保存", Toast.LENGTH_SHORT).show()
            }
            // This call decides when the activity finishes.
            askPushAfterSave(isServerLinked, syncToServer, saved, title)
        }
    }

    /** 保存后的「立即同步」提示：需要同步且服务器已配置时上传或弹窗询问（同步/稍后），否则直接关闭。 */
    private fun askPushAfterSave(isServerLinked: Boolean, syncToServer: Boolean, id: Long, title: String) {
        val configured = SettingsUtil.serverConfigured(this)
        // Equivalent to configured && (isServerLinked || syncToServer); in any other case the
        // screen just closes.
        if (!((isServerLinked && configured) || (!isServerLinked && syncToServer && configured))) {
            finish(); return
        }
        // With auto-push on, the event is uploaded at once and the screen finishes from the
        // callback.
        if (SettingsUtil.srvAutoPush(this)) {
            // 开启了自动同步：保存即上传，无需再弹窗
            PushPrompt.pushOne(this, id) { finish() }
            return
        }
        val msg = if (isServerLinked)
            "「$title」来自服务器。\n是否把本次修改同步到服务器？\n\n选「稍后」则仅保存在本机（状态「待推送」），下次同步时会再提醒你。"
        else
            "「$title」已保存，并勾选了「同步到服务器」。\n是否现在上传到服务器？\n\n选「稍后」则仅保存在本机（状态「待推送」），下次同步时会再提醒你。"
        // The dialog is not cancelable, so one of the two buttons must be chosen; both finish the
        // screen, and the positive one pushes first.
        AlertDialog.Builder(this)
            .setTitle(if (isServerLinked) "同步修改到服务器？" else "上传到服务器？")
            .setMessage(msg)
            .setPositiveButton(if (isServerLinked) "同步到服务器" else "立即上传") { _, _ ->
                PushPrompt.pushOne(this, id) { finish() }
            }
            .setNegativeButton("稍后") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /** 勾了推送但对应通道未配置 → 返回未配置的渠道名称列表（提示用） */
    private fun missingPushConfig(): List<String> {
        // Each checked channel whose required setting is blank is added in fixed order; the caller
        // joins the names with "、".
        val missing = mutableListOf<String>()
        if (binding.checkboxEmail.isChecked && SettingsUtil.smtpHost(this).isBlank()) missing += "邮件"
        if (binding.checkboxWechat.isChecked && SettingsUtil.pushplusToken(this).isBlank()) missing += "微信 PushPlus"
        if (binding.checkboxWebhook.isChecked && SettingsUtil.wecomWebhook(this).isBlank()) missing += "企业微信 Webhook"
        if (binding.checkboxWxpusher.isChecked && SettingsUtil.wxpusherAppToken(this).isBlank()) missing += "WxPusher AppToken"
        if (binding.checkboxDingtalk.isChecked && SettingsUtil.dingtalkWebhook(this).isBlank()) missing += "钉钉 Webhook"
        return missing
    }

    /**
     * Up navigation leaves without saving.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
