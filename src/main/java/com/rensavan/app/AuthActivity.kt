/*
 * Runs sign-in, a two-step sign-up and two password-reset routes, each posting a form to the auth
 * endpoint and reading a JSON reply. The main button and the security-skip button both go through
 * handleSubmit, which checks the fields and then posts a login, opens the email-code sheet, or
 * posts the registration once isSignupStep2 is set. submit locks the button, stores the token,
 * email and name in pica_prefs on success and opens MainActivity in a fresh task. Each code sheet
 * keeps its countdown in a shared holder so that resend and dismiss can cancel the running timer.
 * The coroutine scope is cancelled in onDestroy.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sign in, sign up (email code, then security questions or their skip) and password reset by
 * emailed code or by security answers, all against api/auth.php.
 */
class AuthActivity : AppCompatActivity() {

    val client: OkHttpClient = NetworkModule.client
    /**
     * Main dispatcher, so the coroutines can touch views directly. SupervisorJob keeps one failed
     * launch from cancelling the others. The scope is cancelled in onDestroy, which stops any
     * request still in flight.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    lateinit var etPassword: EditText
    private lateinit var etEmail: EditText
    private lateinit var etName: EditText
    private lateinit var etConfirm: EditText
    private lateinit var cbTerms: CheckBox
    private lateinit var tvError: TextView
    private lateinit var btnAuth: TextView
    private lateinit var securityLayout: View

    /**
     * The three question fields come first and then the three answer fields; each position must
     * match the form key at the same index in securityKeys.
     */
    private val securityIds = listOf(
        R.id.auth_sec_q1, R.id.auth_sec_q2, R.id.auth_sec_q3,
        R.id.auth_sec_a1, R.id.auth_sec_a2, R.id.auth_sec_a3
    )
    /**
     * Pairs with securityIds by index, so reordering one list without the other sends answers
     * under the wrong keys.
     */
    private val securityKeys = listOf("security_q1", "security_q2", "security_q3", "security_a1", "security_a2", "security_a3")

    private var isLoginMode = true
    /** Set by the skip button, and by the email code once verified, so signup goes on without asking for the questions. */
    var skipSecurity = false
    /** Set once the email code is verified: the next submit creates the account. */
    var isSignupStep2 = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        etName = findViewById(R.id.auth_name)
        etEmail = findViewById(R.id.auth_email)
        etPassword = findViewById(R.id.auth_password)
        etConfirm = findViewById(R.id.auth_confirm_password)
        cbTerms = findViewById(R.id.auth_terms_checkbox)
        tvError = findViewById(R.id.auth_error)
        btnAuth = findViewById(R.id.btn_auth)
        securityLayout = findViewById(R.id.auth_security_layout)

        findViewById<View>(R.id.tab_login).setOnClickListener { setMode(true) }
        findViewById<View>(R.id.tab_signup).setOnClickListener { setMode(false) }
        // Resetting the step flag means a press of the main button always starts from the first
        // sign-up step, which sends a code, rather than creating the account directly.
        btnAuth.setOnClickListener {
            isSignupStep2 = false
            handleSubmit()
        }
        // Hides the questions and submits again with skipSecurity set, so empty answers no longer
        // block the sign-up.
        findViewById<View>(R.id.btn_auth_security_skip).setOnClickListener {
            skipSecurity = true
            securityLayout.visibility = View.GONE
            handleSubmit()
        }
        // Each eye button toggles only its own field, and the button is passed in so that its icon
        // can follow the field's state.
        findViewById<ImageButton>(R.id.btn_toggle_password).let { btn -> btn.setOnClickListener { togglePassword(etPassword, btn) } }
        findViewById<ImageButton>(R.id.btn_toggle_confirm_password).let { btn -> btn.setOnClickListener { togglePassword(etConfirm, btn) } }
        findViewById<View>(R.id.auth_terms_text).setOnClickListener { showTerms() }
        findViewById<View>(R.id.auth_forgot_password).setOnClickListener { showForgotPassword() }
        // Guests browse without an account; ProfileFragment offers LOG IN later.
        findViewById<View>(R.id.btn_skip_auth).setOnClickListener { openMain() }

        setMode(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Switching tabs clears both sign-up flags, so a half-finished sign-up starts over. The
     * security block is shown again in sign-up mode even if skip had hidden it.
     */
    private fun setMode(login: Boolean) {
        isLoginMode = login
        skipSecurity = false
        isSignupStep2 = false
        val signupOnly = if (login) View.GONE else View.VISIBLE
        findViewById<View>(R.id.auth_name_layout).visibility = signupOnly
        findViewById<View>(R.id.auth_confirm_password_layout).visibility = signupOnly
        findViewById<View>(R.id.auth_terms_layout).visibility = signupOnly
        securityLayout.visibility = signupOnly
        findViewById<View>(R.id.auth_forgot_password).visibility = if (login) View.VISIBLE else View.GONE
        // A background resource of 0 removes the highlight from the inactive tab.
        findViewById<View>(R.id.tab_login).setBackgroundResource(if (login) R.drawable.bg_auth_tab_active else 0)
        findViewById<View>(R.id.tab_signup).setBackgroundResource(if (login) 0 else R.drawable.bg_auth_tab_active)
        btnAuth.text = if (login) "Sign In" else "Create Account"
        tvError.visibility = View.GONE
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    /**
     * Sign in, or one step of sign up: the first step checks the fields and sends the email code,
     * the second (after OtpRegisterTextWatcher has verified it) creates the account.
     */
    fun handleSubmit() {
        tvError.visibility = View.GONE
        // The email is trimmed but the password is not, so spaces count toward the 6-character
        // minimum, which applies to both login and sign-up.
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        if (email.isEmpty()) { showError("Please enter your email"); return }
        if (password.length < 6) { showError("Password must be at least 6 characters"); return }

        if (isLoginMode) {
            submit("login", FormBody.Builder().add("email", email).add("password", password))
            return
        }

        val name = etName.text.toString().trim()
        if (name.isEmpty()) { showError("Please enter your name"); return }
        if (password != etConfirm.text.toString()) { showError("Passwords do not match"); return }
        if (!cbTerms.isChecked) { showError("Please accept the Terms & Conditions"); return }
        // Reads all six fields, questions and answers alike; a blank question counts as missing
        // just like a blank answer.
        val security = securityIds.map { findViewById<EditText>(it).text.toString().trim() }
        // When skipped, partly filled answers are allowed here. Below they are only sent if none
        // is blank: for example, two answers out of three sends no security fields.
        if (!skipSecurity && security.any { it.isEmpty() }) {
            showError("Answer the three security questions or skip them")
            return
        }

        // First pass: all fields are valid, so only the email code is requested; the account is
        // created on a later call with isSignupStep2 set.
        if (!isSignupStep2) {
            showRegisterOtpDialog(email)
            return
        }

        val form = FormBody.Builder().add("name", name).add("email", email).add("password", password)
        // If the user skipped but still filled every field, the answers are sent anyway, because
        // this check looks only at the values.
        if (security.none { it.isEmpty() }) {
            securityKeys.forEachIndexed { i, key -> form.add(key, security[i]) }
        }
        submit("register", form)
    }

    /**
     * Every request goes through here. The form is posted to auth.php with the action in the query
     * string, and device_name is appended to whichever builder the caller passed.
     */
    private fun submit(action: String, form: FormBody.Builder) {
        // The current label ("Sign In" or "Create Account") is saved so it can be put back once
        // the request finishes, whatever the outcome.
        val label = btnAuth.text
        btnAuth.isEnabled = false
        btnAuth.text = "Please wait..."
        scope.launch {
            try {
                val request = Request.Builder()
                    .url("${SecurityUtils.baseUrl}/api/auth.php?action=$action")
                    .post(form.add("device_name", "${Build.MANUFACTURER} ${Build.MODEL}").build())
                    .build()
                // A body that is not valid JSON makes the JSONObject constructor throw, which
                // lands in the catch below and shows the network message.
                val json = JSONObject(fetchAuthBody(request))
                if (json.optBoolean("success", false)) {
                    // On success the token, name and login flag are stored. The email falls back
                    // to the typed address when the reply has none, and a missing token or name is
                    // stored as an empty string.
                    getSharedPreferences("pica_prefs", MODE_PRIVATE).edit()
                        .putString("user_token", json.optString("token"))
                        .putString("user_email", json.optString("email", etEmail.text.toString().trim()))
                        .putString("user_name", json.optString("name"))
                        .putBoolean("is_logged_in", true)
                        .apply()
                    openMain()
                } else {
                    // Any failure drops back to the first sign-up step, so the next submit sends a
                    // fresh code instead of retrying the registration.
                    isSignupStep2 = false
                    showError(json.optString("message", "Something went wrong. Please try again."))
                }
            } catch (e: Exception) {
                isSignupStep2 = false
                showError("Network error. Please try again.")
            }
            // Runs after both success and failure, because the catch does not return early.
            btnAuth.isEnabled = true
            btnAuth.text = label
        }
    }

    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back in MainActivity does
        // not return to sign-in.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    private fun togglePassword(field: EditText, button: ImageButton) {
        // A field counts as hidden when it currently masks its text. Removing the transformation
        // shows plain text, and the icon switches to match the new state.
        val hidden = field.transformationMethod is PasswordTransformationMethod
        field.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
        button.setImageResource(if (hidden) R.drawable.ic_visibility_off else R.drawable.ic_visibility)
        // Moves the cursor back to the end of the text after the transformation changes.
        field.setSelection(field.text.length)
    }

    /** Sends a code to the email now and restarts the 30 s countdown; the label resends once it ends. */
    private fun sendOtpAndStartTimer(email: String, tvTimer: TextView, tilOtp: TextInputLayout, timer: Ref.ObjectRef<CountDownTimer?>) {
        // The label is wired to call this method again, so a later tap sends a new code and
        // restarts the countdown.
        tvTimer.setOnClickListener { sendOtpAndStartTimer(email, tvTimer, tilOtp, timer) }
        // The label cannot be tapped while the new countdown runs.
        tvTimer.isClickable = false
        tvTimer.setTextColor(getColor(R.color.pica_muted))
        // Stops the previous countdown before storing the new one, so two timers never drive the
        // same label.
        timer.element?.cancel()
        timer.element = OtpResendTimer(tvTimer).start()
        // The code is sent in its own coroutine, so the sheet opens and the countdown starts
        // without waiting for the network.
        scope.launch { sendOtpCode(email, tilOtp) }
    }

    /**
     * The bottom sheet that collects the sign-up email code. The text watcher receives the
     * activity, the email, the timer holder and the dialog, and the code is sent as soon as the
     * sheet is built.
     */
    private fun showRegisterOtpDialog(email: String) {
        val view = layoutInflater.inflate(R.layout.dialog_register_otp, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        val etOtp = view.findViewById<EditText>(R.id.et_register_otp)
        val tilOtp = view.findViewById<TextInputLayout>(R.id.til_register_otp)
        // A shared holder, so the resend path and the dismiss listener always see the timer that
        // is currently running.
        val timer = Ref.ObjectRef<CountDownTimer?>()
        etOtp.addTextChangedListener(OtpRegisterTextWatcher(Ref.BooleanRef(), etOtp, this, tilOtp, email, timer, dialog))
        view.findViewById<View>(R.id.btn_dialog_register_cancel).setOnClickListener { dialog.dismiss() }
        // Cancelling on dismiss stops the countdown from running on after the sheet has gone.
        dialog.setOnDismissListener { timer.element?.cancel() }
        sendOtpAndStartTimer(email, view.findViewById(R.id.tv_register_resend_timer), tilOtp, timer)
        dialog.show()
    }

    private fun showForgotPassword() {
        val email = etEmail.text.toString().trim()
        // The reset uses the address already typed in the main email field, so that field must be
        // filled in first.
        if (email.isEmpty()) { showError("Enter your email first"); return }
        tvError.visibility = View.GONE

        val view = layoutInflater.inflate(R.layout.dialog_email_otp, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        val etOtp = view.findViewById<EditText>(R.id.et_dialog_otp)
        val tilOtp = view.findViewById<TextInputLayout>(R.id.til_otp)
        val tvTimer = view.findViewById<TextView>(R.id.tv_resend_timer)
        val timer = Ref.ObjectRef<CountDownTimer?>()
        view.findViewById<TextView>(R.id.tv_dialog_otp_title).text = "Reset password for $email"
        etOtp.addTextChangedListener(
            OtpResetTextWatcher(Ref.BooleanRef(), etOtp, this, tilOtp, email, tvTimer, view.findViewById(R.id.layout_new_password))
        )

        val btnReset = view.findViewById<TextView>(R.id.btn_dialog_reset_otp)
        // The new password is checked locally against the same 6-character minimum before the
        // code-and-password reset runs in the activity scope.
        btnReset.setOnClickListener {
            val pass = view.findViewById<EditText>(R.id.et_dialog_new_pass_otp).text.toString()
            if (pass.length < 6) {
                Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled while the reset runs, which blocks a second submission
            // from repeated taps.
            btnReset.isEnabled = false
            btnReset.text = "Resetting..."
            scope.launch { OtpResetCoroutine(email, etOtp, pass, btnReset, timer, dialog, this@AuthActivity).invoke() }
        }
        view.findViewById<View>(R.id.btn_dialog_cancel_otp).setOnClickListener { dialog.dismiss() }
        // Dismissing also fires the dismiss listener, which stops the resend countdown before the
        // question-based reset opens.
        view.findViewById<View>(R.id.btn_fallback_security).setOnClickListener {
            dialog.dismiss()
            showSecurityReset(email)
        }
        dialog.setOnDismissListener { timer.element?.cancel() }
        sendOtpAndStartTimer(email, tvTimer, tilOtp, timer)
        dialog.show()
    }

    /** Looks up the account's three questions, then resets the password with the answers. */
    private fun showSecurityReset(email: String) {
        // Two stages: one request fetches the questions, and only if at least three come back does
        // a sheet open for the answers and the new password.
        scope.launch {
            try {
                val request = Request.Builder()
                    .url("${SecurityUtils.baseUrl}/api/auth.php?action=get_security_questions")
                    .post(FormBody.Builder().add("email", email).build())
                    .build()
                val json = JSONObject(fetchAuthBody(request))
                val questions = json.optJSONArray("questions")
                // Fewer than three questions, a missing array or an unsuccessful reply all stop
                // here with the server's message or a default one; any extra questions beyond the
                // third are ignored.
                if (!json.optBoolean("success", false) || questions == null || questions.length() < 3) {
                    showError(json.optString("message", "No security questions found for this account."))
                    return@launch
                }

                val view = layoutInflater.inflate(R.layout.dialog_reset_password, null)
                val dialog = BottomSheetDialog(this@AuthActivity)
                dialog.setContentView(view)
                // The labels are filled in order from the first three array entries.
                listOf(R.id.tv_dialog_q1, R.id.tv_dialog_q2, R.id.tv_dialog_q3).forEachIndexed { i, id ->
                    view.findViewById<TextView>(id).text = questions.optString(i)
                }
                val btnReset = view.findViewById<TextView>(R.id.btn_dialog_reset)
                btnReset.setOnClickListener {
                    // Answers are trimmed but the new password is not, matching how passwords are
                    // handled in handleSubmit.
                    val answers = listOf(R.id.et_dialog_a1, R.id.et_dialog_a2, R.id.et_dialog_a3)
                        .map { view.findViewById<EditText>(it).text.toString().trim() }
                    val pass = view.findViewById<EditText>(R.id.et_dialog_new_pass).text.toString()
                    if (answers.any { it.isEmpty() } || pass.length < 6) {
                        Toast.makeText(this@AuthActivity, "Answer all three questions and enter a new password of 6+ characters", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The button is disabled before the reset starts, so a second tap cannot send
                    // the answers twice.
                    btnReset.isEnabled = false
                    btnReset.text = "Resetting..."
                    scope.launch { SecurityResetCoroutine(email, answers[0], answers[1], answers[2], pass, btnReset, dialog, this@AuthActivity).invoke() }
                }
                dialog.show()
            } catch (e: Exception) {
                showError("Network error. Please try again.")
            }
        }
    }

    private fun showTerms() {
        val view = layoutInflater.inflate(R.layout.dialog_web, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.dialog_web_title).text = "Terms & Conditions"
        // The terms page is loaded from the same base URL as the API, inside the sheet's WebView.
        view.findViewById<WebView>(R.id.dialog_webview).loadUrl("${SecurityUtils.baseUrl}/terms.php")
        view.findViewById<View>(R.id.btn_dialog_web_close).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
