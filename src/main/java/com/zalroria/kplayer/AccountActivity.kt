/*
 * Drives an account screen with three states: email sign-in, a PIN step, and a signed-in profile
 * view. login checks the input and sends it through AccountStore.request; an empty password moves
 * the screen to the PIN step, and any other success loads the profile. profile reads the session
 * and either logs out or swaps the sign-in controls for the email label, the password button and
 * logout. pinStep survives recreation through the saved Bundle, while hasPassword, set by profile
 * and by a saved password, picks the dialog's fields and titles.
 */
package com.zalroria.kplayer

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

class AccountActivity : MusicActivity() {
  /**
   * When true, the email field is locked, the password field is hidden and the PIN field and
   * resend button are shown; onCreate restores it and reapplies those views.
   */
  private var pinStep = false
  /**
   * Not saved across recreation: it starts false and becomes true only from the session or after a
   * password is saved.
   */
  private var hasPassword = false
  /**
   * Lazy, so the store is built from applicationContext on first use.
   */
  private val account by lazy { AccountStore(applicationContext) }

  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    pinStep = saved?.getBoolean(PIN_STEP) ?: false
    setContentView(R.layout.music_account)
    val toolbar = findViewById<Toolbar>(R.id.account_toolbar)
    toolbar.title = "Tài khoản"
    toolbar.setNavigationIcon(R.drawable.outline_back)
    toolbar.setNavigationOnClickListener { finish() }
    field(R.id.account_email).setText(account.email)
    findViewById<View>(R.id.account_continue).setOnClickListener { login() }
    findViewById<View>(R.id.account_resend).setOnClickListener {
      // Resend calls request with only the trimmed email.
      job({ account.request(field(R.id.account_email).text.toString().trim()) }) {
        if (it.optBoolean("success")) Toast.makeText(this, "Đã gửi PIN", Toast.LENGTH_SHORT).show()
        else error(IllegalStateException(it.optString("error", "Không gửi được PIN")))
      }
    }
    findViewById<View>(R.id.account_change_password).setOnClickListener { changePassword() }
    findViewById<View>(R.id.account_logout).setOnClickListener { account.logout(); finish() }
    if (pinStep) {
      field(R.id.account_email).isEnabled = false
      field(R.id.account_password).visibility = View.GONE
      field(R.id.account_pin).visibility = View.VISIBLE
      findViewById<View>(R.id.account_resend).visibility = View.VISIBLE
    }
    // A store that is already authenticated skips sign-in; profile then hides the PIN-step views
    // set just above.
    if (account.authenticated) profile()
  }

  override fun onSaveInstanceState(out: Bundle) {
    out.putBoolean(PIN_STEP, pinStep)
    super.onSaveInstanceState(out)
  }

  private fun field(id: Int) = findViewById<EditText>(id)
  private fun login() {
    val email = field(R.id.account_email).text.toString().trim()
    val pass = field(R.id.account_password).text.toString()
    // The PIN is read only in the PIN step; otherwise an empty string is sent.
    val pin = if (pinStep) field(R.id.account_pin).text.toString().trim() else ""
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { field(R.id.account_email).error = "Email không hợp lệ"; return }
    if (pinStep && pin.length != 6) { field(R.id.account_pin).error = "Nhập PIN 6 chữ số"; return }
    // An empty password is allowed because it starts the PIN flow, but a non-empty one must be at
    // least 4 characters after trimming: "ab " gives 2 and is rejected.
    if (!pinStep && pass.isNotEmpty() && pass.trim().length < 4) { field(R.id.account_password).error = "Mật khẩu ít nhất 4 ký tự"; return }
    // In the PIN step the password is sent empty, so only the email and PIN identify the user.
    job({ account.request(email, if (pinStep) "" else pass, pin) }) {
      // The password box is cleared on every reply, success or not.
      field(R.id.account_password).setText("")
      if (!it.optBoolean("success")) error(IllegalStateException(it.optString("error", it.optString("message", "Không đăng nhập được"))))
      // Without a password the server sends a PIN, so switch to the PIN step.
      else if (!pinStep && pass.isEmpty()) {
        pinStep = true; field(R.id.account_email).isEnabled = false; field(R.id.account_password).visibility = View.GONE
        field(R.id.account_pin).visibility = View.VISIBLE; findViewById<View>(R.id.account_resend).visibility = View.VISIBLE
      } else profile()
    }
  }

  /**
   * A session without an "email" key counts as expired: the store is logged out and an error is
   * shown.
   */
  private fun profile() = job({ account.session() }) { session ->
    if (!session.has("email")) { account.logout(); error(IllegalStateException("Phiên đăng nhập đã hết hạn.")) }
    else {
      hasPassword = session.optBoolean("hasPassword")
      // Every sign-in control is hidden, so the profile label takes the place of the email field.
      listOf(R.id.account_email, R.id.account_password, R.id.account_pin, R.id.account_continue, R.id.account_resend).forEach {
        findViewById<View>(it).visibility = View.GONE
      }
      findViewById<TextView>(R.id.account_profile).text = session.optString("email", account.email)
      findViewById<Button>(R.id.account_change_password).run {
        visibility = View.VISIBLE
        text = if (hasPassword) "Đổi mật khẩu" else "Tạo mật khẩu"
      }
      findViewById<View>(R.id.account_logout).visibility = View.VISIBLE
    }
  }

  private fun changePassword() {
    val form = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(this@AccountActivity, 20), 0, dp(this@AccountActivity, 20), 0)
    }
    // Stays null when there is no password yet, so password() receives null as the old value.
    var current: EditText? = null
    if (hasPassword) {
      current = EditText(this).apply {
        hint = "Mật khẩu hiện tại"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Turning off state saving keeps typed passwords out of the saved view state.
        isSaveEnabled = false
      }
      form.addView(current)
    }
    val next = EditText(this).apply {
      hint = "Mật khẩu mới"
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      isSaveEnabled = false
    }
    form.addView(next)
    val dialog = AlertDialog.Builder(this)
      .setTitle(if (hasPassword) "Đổi mật khẩu" else "Tạo mật khẩu")
      .setView(form).setPositiveButton("Lưu", null).setNegativeButton("Hủy", null).create()
    // The button listener is set after show so a bad value can show an error while the dialog
    // stays open.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val value = next.text.toString().trim()
        // Length is checked after trimming: "abc " becomes 3 characters and is rejected.
        if (value.length !in 4..1024) { next.error = "Mật khẩu từ 4 đến 1024 ký tự"; return@setOnClickListener }
        val old = current?.text?.toString()
        // The old password is read before the dialog closes, and the request runs after it is
        // gone.
        dialog.dismiss()
        job({ account.password(old, value) }) {
          if (it.optBoolean("success")) {
            hasPassword = true
            findViewById<Button>(R.id.account_change_password).text = "Đổi mật khẩu"
            Toast.makeText(this, "Đã lưu mật khẩu", Toast.LENGTH_SHORT).show()
          } else error(IllegalStateException(it.optString("error", "Không lưu được mật khẩu")))
        }
      }
    }
    dialog.show()
  }

  /**
   * Bundle key for pinStep.
   */
  companion object { private const val PIN_STEP = "pinStep" }
}
