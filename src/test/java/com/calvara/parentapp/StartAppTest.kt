/*
 * Launches MainActivity with nobody signed in, lets the splash delay pass, checks that the sign-in
 * screen shows, and saves the drawn window as a PNG. NATIVE graphics mode makes the drawing
 * produce real pixels.
 */
package com.calvara.parentapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: MainActivity as the launcher starts it, drawn to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * CleanFirebase is the outer rule, so Firebase is reset before the compose rule launches the
     * activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanFirebase()).around(compose)

    @Test fun startsOnSplashThenSignInWhenNobodyIsSignedIn() {
        // Three seconds is longer than the 2.5 s splash delay, so the routing step has run.
        passTime(3)
        compose.waitForIdle()
        compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The path is relative to the working directory, and its folders are created when missing.
        val f = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${f.absolutePath}")
    }
}
