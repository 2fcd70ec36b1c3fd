/*
 * Walks the app headlessly under Robolectric with native graphics. Each screen is built from the
 * intent the previous one started. It is then pumped in 50 ms looper steps until it starts another
 * activity or 200 steps pass. The test types the user's input on the onboarding and auth screens.
 * The screen that starts nothing ends the walk and is the one drawn.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.rensavan.stub.BackendStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs the stand-in and the app from its launcher activity, following the
 * screens the app opens itself (the user's part: Get Started, then sign in with a stand-in account),
 * printing each activity, the tab and the texts shown, and drawing the last screen to target/app-screen.png.
 * Not part of the suite (its name ends in neither Test nor Tests): `mvn -B -ntp test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @Test
    fun run() {
        val stub = BackendStub()
        System.setProperty("rensavan.base_url", stub.start())
        stub.createAccount("demo@rensavan.test", "secret123", "Demo User")
        val app = RuntimeEnvironment.getApplication()
        // Resolving the launcher intent sets its component, whose class name the loop needs to
        // build the activity.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let { it.setComponent(it.resolveActivity(app.packageManager)) }
        var activity: Activity? = null
        while (intent != null) {
            // The unchecked cast accepts whatever activity class the intent names.
            val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // The previous screen is finished only after the next one is set up, and only if it
            // has not already been destroyed.
            activity?.let { if (!it.isDestroyed) it.finish() }
            activity = next
            intent = null
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
                // At the 21st step, after 1 s of looper time, the user's part is played; other
                // screens are only waited on.
                if (i == 20) when (next) {
                    is OnboardingActivity -> next.findViewById<View>(R.id.btn_get_started).performClick()
                    is AuthActivity -> {
                        next.findViewById<EditText>(R.id.auth_email).setText("demo@rensavan.test")
                        next.etPassword.setText("secret123")
                        next.findViewById<View>(R.id.btn_auth).performClick()
                    }
                }
                // Intents without a component are ignored. Until a usable one appears the loop
                // goes on; after 200 steps intent stays null and the outer loop ends.
                intent = shadowOf(next).nextStartedActivity?.takeIf { it.component != null } ?: continue
                break
            }
            // The tab is the tag of the visible fragment in fragment_container; it is null on
            // other screens.
            val tab = (next as? MainActivity)?.supportFragmentManager?.fragments?.firstOrNull { it.id == R.id.fragment_container && !it.isHidden }?.tag
            println("== ${next.javaClass.simpleName}" + (tab?.let { " (tab: $it)" } ?: ""))
            println(texts(next.window.decorView).joinToString(" | "))
        }
        val root = activity!!.window.decorView
        // The decor view's size comes from the w411dp-h891dp qualifier the test runs with.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/app-screen.png")
        stub.stop()
    }

    /**
     * Collects text depth first from shown views only, skipping blank texts.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Applying the transformation method prints a password field as it is displayed, not its
        // raw value.
        v is TextView && v.text.isNotBlank() -> listOf((v.transformationMethod?.getTransformation(v.text, v) ?: v.text).toString().replace('\n', ' '))
        else -> emptyList()
    }
}
