/*
 * Shows an animated splash screen, asks the server whether a newer build exists, then either shows
 * an update dialog or moves on to onboarding or the main screen. onCreate sets up edge-to-edge
 * drawing, starts the entrance animations and an endless glow pulse, and only then calls
 * checkUpdateAndNavigate. The check answers on an OkHttp callback thread. Each failure, parse
 * error or up-to-date result goes to proceedToNextScreen, while an outdated build hops to the UI
 * thread for showUpdateDialog. Navigation always waits 1000 ms on the main looper, so the splash
 * stays visible for the network time plus one second.
 */
package com.rensavan.app

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and read only inside the delayed navigation runnable, which cannot run
     * before onCreate has assigned it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Assigned in onCreate and cancelled in onDestroy, so onDestroy relies on onCreate having
     * reached the assignment.
     */
    private lateinit var glowAnim: ObjectAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // ✅ EDGE-TO-EDGE with a transparent status bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        
        setContentView(R.layout.activity_splash)

        // 💾 INITIALIZE PREFS
        prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

        val contentContainer = findViewById<View>(R.id.splash_content)
        val progress = findViewById<View>(R.id.splash_progress)
        val glow = findViewById<View>(R.id.ambient_glow)

        // Setup animations
        contentContainer.scaleX = 0.8f
        contentContainer.scaleY = 0.8f
        contentContainer.translationY = 50f
        
        contentContainer.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(800)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        // The progress indicator starts fading 500 ms in and takes 600 ms, finishing at 1100 ms,
        // which is 300 ms after the 800 ms content animation ends.
        progress.animate().alpha(1f).setStartDelay(500).setDuration(600).start()

        // Pulses alpha 0.3 to 0.6 and back over 3000 ms, repeating until onDestroy cancels it, so
        // the glow never settles while the update check runs.
        glowAnim = ObjectAnimator.ofFloat(glow, "alpha", 0.3f, 0.6f, 0.3f)
        glowAnim.duration = 3000
        glowAnim.repeatCount = ObjectAnimator.INFINITE
        glowAnim.start()

        // Trigger Update Check
        checkUpdateAndNavigate()
    }

    override fun onDestroy() {
        glowAnim.cancel()
        super.onDestroy()
    }

    /**
     * Fetches check_update with 3 s connect and read timeouts. Each branch of the callback leads
     * either to the update dialog or to proceedToNextScreen.
     */
    private fun checkUpdateAndNavigate() {
        Thread {
            val request = Request.Builder()
                .url(SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=check_update")
                .build()

            // Fast timeout
            val client = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()

            // enqueue runs the call on OkHttp's own threads and delivers both callbacks off the
            // main thread, which is why any UI work below is wrapped in runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    proceedToNextScreen() // If no internet, just let them into the app
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A missing body or any text that is not a JSON object makes the
                        // constructor throw, and the catch below then treats it as normal
                        // navigation.
                        val json = JSONObject(response.body?.string() ?: "")
                        // A missing latest_version_code reads as 0, so any positive installed
                        // versionCode counts as up to date.
                        val latestCode = json.optInt("latest_version_code", 0)
                        val forceUpdate = json.optBoolean("force_update", false)
                        val downloadUrl = json.optString("download_url", "")
                        val title = json.optString("update_title", "Update Available")
                        val msg = json.optString("update_message", "A new version is available.")

                        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionCode

                        // For example, latest_version_code 12 with installed 11 shows the dialog,
                        // while 11 with installed 11 proceeds.
                        if (currentVersion < latestCode) {
                            runOnUiThread { showUpdateDialog(downloadUrl, title, msg, forceUpdate) }
                        } else {
                            proceedToNextScreen() // App is up to date
                        }
                    } catch (e: Exception) {
                        proceedToNextScreen() // If error, just let them into the app
                    }
                }
            })
        }.start()
    }

    /**
     * Must run on the main thread; it is reached through runOnUiThread from the network callback.
     * The url is handed unchanged to an ACTION_VIEW intent.
     */
    private fun showUpdateDialog(url: String, title: String, message: String, isForced: Boolean) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!isForced) // User can't dismiss if forced
            .create()

        // Makes the dialog window transparent so the inflated layout's own background shows
        // without the default frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<TextView>(R.id.update_title).text = title
        dialogView.findViewById<TextView>(R.id.update_message).text = message

        dialogView.findViewById<View>(R.id.btn_update).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
            // Finishing after opening the link means returning to the app starts the splash and
            // the version check again. The dialog goes first so it is not left on a finished
            // activity.
            dialog.dismiss()
            finish()
        }

        val btnLater = dialogView.findViewById<View>(R.id.btn_later)
        // In a forced update the Later button is hidden and the dialog is not cancelable, so back
        // presses and outside taps do nothing and Update is the only way out.
        if (isForced) {
            btnLater.visibility = View.GONE
        } else {
            btnLater.visibility = View.VISIBLE
            // Later takes the same delayed path as an up-to-date build.
            btnLater.setOnClickListener {
                dialog.dismiss()
                proceedToNextScreen()
            }
        }

        dialog.show()
    }

    // ✅ NAVIGATOR: Onboarding on first run, otherwise the main screen
    private fun proceedToNextScreen() {
        // Called from OkHttp callback threads as well as from the UI. Posting through the main
        // looper keeps the 1000 ms delay and the activity start on the main thread.
        runOnUiThread {
            Handler(Looper.getMainLooper()).postDelayed({
                val isLoggedIn = prefs.getBoolean("is_logged_in", false)
                val hasSeenOnboarding = prefs.getBoolean("has_seen_onboarding", false)

                // A missing flag reads as false, so a fresh install or cleared app data goes to
                // onboarding.
                val nextActivity = if (!hasSeenOnboarding) {
                    // 1. First time installing the app -> Show Tour
                    Intent(this, OnboardingActivity::class.java)
                } else {
                    // 2. Welcome back! -> Go straight to Main App
                    Intent(this, MainActivity::class.java)
                }

                startActivity(nextActivity)
                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here. The transition call after it swaps the default animation
                // for a fade.
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, 1000) // ✅ 1 second delay
        }
    }
}
