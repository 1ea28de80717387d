/*
 * Shows the device's machine code and takes an activation code, switching between an input panel
 * and an activated panel. All licence state is read from LicenseUtil, and the screen re-reads it
 * after each change. showActivated and showNotActivated toggle the panels, while updateTrialTip
 * sets the title, subtitle and trial banner. Reactivation clears the stored licence and returns to
 * the input panel. When launched with EXTRA_FORCE, Back while not activated finishes this activity
 * and those below it in the task.
 */
package com.velvatro.eventreminder.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velvatro.eventreminder.MainActivity
import com.velvatro.eventreminder.databinding.ActivityActivationBinding
import com.velvatro.eventreminder.util.LicenseUtil

/**
 * 激活/授权页面。未激活或过期时展示机器码与激活码输入，激活成功后可跳转主界面。
 */
class ActivationActivity : AppCompatActivity() {
    companion object {
        /** 强制激活模式：未激活时按返回键直接退出应用 */
        const val EXTRA_FORCE = "force"
    }

    private lateinit var binding: ActivityActivationBinding
    /**
     * Set once in onCreate from EXTRA_FORCE and read only by onBackPressed.
     */
    private var force = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        force = intent.getBooleanExtra(EXTRA_FORCE, false)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Computed once and captured by the copy and reactivate listeners, so both use the same
        // value for the life of this activity.
        val machine = LicenseUtil.getMachineCode(this)
        binding.tvMachine.text = machine

        if (LicenseUtil.isActivated(this)) {
            showActivated()
        } else {
            showNotActivated(machine)
        }
        updateTrialTip()

        binding.btnCopy.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("machine_code", machine))
            Toast.makeText(this, "机器码已复制", Toast.LENGTH_SHORT).show()
        }

        binding.btnActivate.setOnClickListener {
            val code = binding.etCode.text.toString().trim()
            // Input is rejected before it reaches LicenseUtil if it is empty after trimming, so "
            // " shows the prompt and leaves the licence state unchanged.
            if (code.isEmpty()) {
                binding.tvStatus.text = "请输入激活码"
                return@setOnClickListener
            }
            if (LicenseUtil.verifyAndActivate(this, code)) {
                Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show()
                binding.etCode.setText("")
                binding.tvStatus.text = ""
                // Runs after a successful activation so the trial banner is hidden and the title
                // and subtitle are reset.
                updateTrialTip()
                showActivated()
            } else {
                binding.tvStatus.text = "激活码不正确，请核对机器码与激活码"
            }
        }

        binding.btnEnter.setOnClickListener { enterApp() }

        binding.tvReactivate.setOnClickListener {
            // The licence is cleared first so that the updateTrialTip call below sees the
            // not-activated state and shows the trial banner again.
            LicenseUtil.reset(this)
            binding.tvStatus.text = ""
            showNotActivated(machine)
            updateTrialTip()
        }
    }

    /**
     * The activated state takes precedence; only when not activated does trial expiry choose
     * between the expired texts and the days-left text.
     */
    private fun updateTrialTip() {
        if (LicenseUtil.isActivated(this)) {
            binding.tvTrialTip.visibility = View.GONE
            binding.tvTitle.text = "应用需要授权激活"
            binding.tvSubtitle.text = "每设备一码，激活后可长期使用"
            return
        }
        binding.tvTrialTip.visibility = View.VISIBLE
        if (LicenseUtil.isTrialExpired(this)) {
            binding.tvTitle.text = "试用期已结束"
            binding.tvSubtitle.text = "本机 30 天试用已到期，激活后可继续使用"
            binding.tvTrialTip.text = "试用已到期，请输入激活码后继续使用"
        } else {
            binding.tvTitle.text = "应用需要授权激活"
            binding.tvSubtitle.text = "每设备一码，激活后可长期使用"
            val daysLeft = LicenseUtil.trialDaysLeft(this)
            binding.tvTrialTip.text = "试用剩余 $daysLeft 天，试用期内功能不受限，到期后需激活"
        }
    }

    private fun showActivated() {
        binding.layoutInput.visibility = View.GONE
        binding.layoutActivated.visibility = View.VISIBLE
    }

    private fun showNotActivated(machine: String) {
        binding.layoutInput.visibility = View.VISIBLE
        binding.layoutActivated.visibility = View.GONE
        binding.tvMachine.text = machine
    }

    private fun enterApp() {
        startActivity(Intent(this, MainActivity::class.java))
        // Removes this screen from the back stack, so Back from MainActivity does not return here.
        finish()
    }

    override fun onBackPressed() {
        // Only a forced launch that is still not activated exits; every other case falls back to
        // the normal Back behaviour.
        if (force && !LicenseUtil.isActivated(this)) {
            finishAffinity()
        } else {
            super.onBackPressed()
        }
    }
}
