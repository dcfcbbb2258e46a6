/*
 * Checks MainActivity under Robolectric by what it leaves behind: scripts the WebView is asked to
 * evaluate, children of the root FrameLayout, drawable resource ids, SharedPreferences, toasts and
 * the latest dialog. A WebView shadow records every evaluateJavascript call. The helpers find
 * views by kind and by place in root, so changing the order in which views are added there can
 * break them. Each test starts its own activity and calls idle() before asserting, so that work
 * posted to the main looper has run.
 */
package com.cysalia.only

import android.content.Context.MODE_PRIVATE
import android.os.Looper
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingWebView::class])
class MainActivityTest {

    /** Keeps every script that the WebView evaluates, in order. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private val MainActivity.root get() = findViewById<FrameLayout>(R.id.root)!!
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)!!
    private val MainActivity.scripts get() = Shadow.extract<RecordingWebView>(webView).scripts
    private fun MainActivity.children() = (0 until root.childCount).map { root.getChildAt(it) }
    private fun MainActivity.keyButtons() = children().filterIsInstance<Button>()
    /**
     * This holds only while nothing is added to root after the D-pad, as in the tests that call
     * it.
     */
    private fun MainActivity.dpad() = children().last() as ImageView
    /**
     * single() fails unless exactly one child shows the delete drawable, so the zone must be
     * showing before this is called.
     */
    private fun MainActivity.deleteZone() = children().filterIsInstance<ImageView>()
        .single { image(it) == R.drawable.ic_delete }
    /**
     * Opens the keys dialog and picks one key, and the pick must also close the dialog.
     */
    private fun MainActivity.chooseKey(id: Int) {
        findViewById<Button>(R.id.btn_keys)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(id)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Scripts are compared as plain strings, so this must match the sent script exactly; 37 to 40
     * are the DOM arrow key codes and 65 to 90 the letters.
     */
    private fun key(type: String, code: Int) = "document.dispatchEvent(new KeyboardEvent('$type', { keyCode: $code }));"

    /**
     * Drawables are compared by the resource id Robolectric records for them, not by pixels.
     */
    private fun image(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * This is the file the key buttons are saved in; a different name here would see an empty map.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("GamepadPrefs", MODE_PRIVATE)

    @Test
    fun dPadSendsArrowKeysWhileTouched() {
        val activity = start()
        assertTrue(activity.webView.settings.javaScriptEnabled)
        val dpad = activity.dpad()
        // Down at (150, 50) presses Up (38), and moving to (50, 150) must release Up before
        // pressing Left (37); lifting then releases Left, and the image shows dirpad_hot only
        // during the touch.
        touch(dpad, ACTION_DOWN, 150f, 50f)
        assertEquals(R.drawable.dirpad_hot, image(dpad))
        touch(dpad, ACTION_MOVE, 50f, 150f)
        touch(dpad, ACTION_UP, 50f, 150f)
        assertEquals(R.drawable.dirpad, image(dpad))
        assertEquals(listOf(key("keydown", 38), key("keyup", 38), key("keydown", 37), key("keyup", 37)), activity.scripts)

        // Unlike the other points, (160, 140) must send no key at all.
        touch(dpad, ACTION_DOWN, 160f, 140f)
        touch(dpad, ACTION_UP, 160f, 140f)
        assertEquals(4, activity.scripts.size)

        // A cancel must end the press like an up: key 39, Right, is released and the image is
        // reset.
        touch(dpad, ACTION_DOWN, 250f, 150f)
        touch(dpad, ACTION_CANCEL, 250f, 150f) // a parent takes the gesture
        assertEquals(R.drawable.dirpad, image(dpad))
        assertEquals(listOf(key("keydown", 39), key("keyup", 39)), activity.scripts.drop(4))
    }

    @Test
    fun dPadButtonHidesAndShowsTheDPad() {
        val activity = start()
        val button = activity.findViewById<Button>(R.id.btn_dpad)!!
        button.performClick()
        assertEquals(View.GONE, activity.dpad().visibility)
        button.performClick()
        assertEquals(View.VISIBLE, activity.dpad().visibility)
    }

    @Test
    fun keysDialogAddsOneButtonALabel() {
        val activity = start()
        activity.chooseKey(R.id.btn_a)
        activity.chooseKey(R.id.btn_a)
        assertEquals(listOf("A"), activity.keyButtons().map { it.text.toString() })
    }

    @Test
    fun keyButtonSendsItsKeyMovesSavesAndIsDeleted() {
        val activity = start()
        activity.chooseKey(R.id.btn_z)
        val button = activity.keyButtons().single()
        // Down sends keydown for Z (90) at once. The drag from (10, 10) to (110, 60), a move of
        // 100 by 50, leaves the button at (100, 50), and up sends keyup and saves the place and
        // code under Z_x, Z_y and Z_code.
        touch(button, ACTION_DOWN, 10f, 10f)
        assertEquals(key("keydown", 90), activity.scripts.last())
        touch(button, ACTION_MOVE, 110f, 60f)
        touch(button, ACTION_UP, 110f, 60f)
        assertEquals(key("keyup", 90), activity.scripts.last())
        assertEquals(100f to 50f, button.x to button.y)
        assertEquals(mapOf("Z_x" to 100f, "Z_y" to 50f, "Z_code" to 90), prefs().all)

        activity.findViewById<View>(android.R.id.content)!!.setPadding(0, 100, 0, 0) // the root starts below a bar
        // With the root 100 px lower, the zone's place on screen and its place in root differ.
        // Releasing at the zone's centre on screen must delete the button and all three of its
        // keys.
        touch(button, ACTION_DOWN, 10f, 10f)
        idle() // lays out the delete zone that the touch shows
        val zone = activity.deleteZone()
        val onScreen = IntArray(2).also { zone.getLocationOnScreen(it) }
        touch(button, ACTION_UP, onScreen[0] + zone.width / 2f, onScreen[1] + zone.height / 2f)
        assertEquals(listOf<Button>(), activity.keyButtons())
        assertEquals(mapOf<String, Any>(), prefs().all)
    }

    @Test
    fun savedKeyButtonsReturnAtTheirPlace() {
        // W has a place but no _code key and must not come back; commit() writes the values before
        // start() reads them.
        prefs().edit().putFloat("Q_x", 30f).putFloat("Q_y", 40f).putInt("Q_code", 81)
            .putFloat("W_x", 1f).putFloat("W_y", 2f).commit()
        val activity = start()
        val button = activity.keyButtons().single()
        assertEquals("Q", button.text.toString())
        assertEquals(30f to 40f, button.x to button.y)
        touch(button, ACTION_DOWN, 0f, 0f)
        assertEquals(key("keydown", 81), activity.scripts.last())
    }

    @Test
    fun loginPostsTheFormAndShowsTheAnsweredPage() {
        val activity = start()
        val url = URI(activity.getString(R.string.login_url))
        val received = mutableListOf<List<String>>()
        // Binds the URL's own host and port, so the app's request reaches this server.
        val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server.createContext("/") { exchange ->
            val fields = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
            received += fields.sorted() + exchange.requestHeaders.getFirst("Content-Type")
            val page = "<p>Welcome, player</p>".toByteArray()
            // Only the password secret gets 200; Volley hands the 403 to the error listener, which
            // shows the toast.
            exchange.sendResponseHeaders(if ("password=secret" in fields) 200 else 403, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val form = activity.findViewById<View>(R.id.login_form)!!
            fun login(username: String, password: String) {
                activity.findViewById<EditText>(R.id.username)!!.setText(username)
                activity.findViewById<EditText>(R.id.password)!!.setText(password)
                activity.findViewById<Button>(R.id.btn_login)!!.performClick()
            }
            // Polls for up to ten seconds, sleeping 20 ms and idling the main looper each time,
            // because Volley delivers its answer on the main thread; the final assert fails the
            // test on time-out.
            fun waitFor(done: () -> Boolean) {
                val deadline = System.currentTimeMillis() + 10_000
                while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
                assertTrue(done())
            }

            login("player", "wrong")
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
            assertEquals(View.VISIBLE, form.visibility)

            login("player", "secret")
            waitFor { form.visibility == View.GONE }
            // The list holds the sorted fields, then the Content-Type: the request also sends
            // type=8 and posts a URL-encoded form in UTF-8.
            assertEquals(listOf("password=secret", "type=8", "username=player", "application/x-www-form-urlencoded; charset=UTF-8"),
                received.last())
            val shown = shadowOf(activity.webView).lastLoadDataWithBaseURL
            assertEquals(url.toString() to "<p>Welcome, player</p>", shown.baseUrl to shown.data)
        } finally {
            // Frees the port even when an assertion fails, so later runs can bind it again.
            server.stop(0)
        }
    }
}
