/*
 * Overlays a fixed-size directional-pad image on the root view and turns touches on it into
 * synthetic keyboard events inside the WebView. The touch listener sorts each touch point,
 * measured from the pad's centre, into one of four directions and tracks the held direction in
 * currentDirection. sendKeyEvent then runs JavaScript that dispatches keydown or keyup on the
 * document. A change of direction releases the previous key before pressing the new one, and
 * lifting or cancelling the touch releases whatever is held. The public methods only change or
 * report the pad's visibility.
 */
package com.cysalia.only

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Manager for D-Pad virtual control
 */
class DPadManager(
    private val context: Context,
    private val webView: WebView,
    private val rootView: ViewGroup
) {

    /**
     * Size and margins are raw pixels, so the pad's physical size varies with screen density; the
     * touch listener is attached through post, so it is installed on a later pass of the UI thread
     * rather than during construction.
     */
    private val dpad: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.dirpad)
        val params = FrameLayout.LayoutParams(
            300, 300,  // Set size (adjust width and height as needed)
            Gravity.START or Gravity.BOTTOM
        )
        params.leftMargin = 50  // Move it 50px from the left
        params.bottomMargin = 50  // Move it 50px from the bottom
        layoutParams = params
        visibility = View.VISIBLE  // Initially shown
        post {
            setOnTouchListener { v, event -> handleTouchEvent(v, event) }
        }
    }

    /**
     * Direction whose keydown was last sent with no matching keyup yet; null when nothing is held.
     */
    private var currentDirection: String? = null

    init {
        rootView.addView(dpad)
    }

    private fun handleTouchEvent(view: View, event: MotionEvent): Boolean {
        // Touch coordinates are relative to the pad, so subtracting half its size gives the offset
        // from the centre.
        val centerX = dpad.width / 2f
        val centerY = dpad.height / 2f

        val xDiff = event.x - centerX
        val yDiff = event.y - centerY

        // Offsets within 20px of the centre on both axes yield no direction. Vertical is tested
        // first, so a diagonal such as xDiff=50, yDiff=-30 resolves to Up.
        val deadZone = 20f

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dpad.setImageResource(R.drawable.dirpad_hot)
                val direction = when {
                    yDiff < -deadZone -> "Up"
                    yDiff > deadZone -> "Down"
                    xDiff < -deadZone -> "Left"
                    xDiff > deadZone -> "Right"
                    else -> null
                }

                // Events are sent only when the direction changes, and the old key gets keyup
                // before the new key gets keydown, so at most one arrow is held.
                if (direction != currentDirection) {
                    currentDirection?.let { prev -> sendKeyEvent(prev, false) }
                    direction?.let { sendKeyEvent(it, true) }
                    currentDirection = direction
                }
            }

            MotionEvent.ACTION_MOVE -> {
                dpad.setImageResource(R.drawable.dirpad_hot)
                val direction = when {
                    yDiff < -deadZone -> "Up"
                    yDiff > deadZone -> "Down"
                    xDiff < -deadZone -> "Left"
                    xDiff > deadZone -> "Right"
                    else -> null
                }

                if (direction != currentDirection) {
                    currentDirection?.let { prev -> sendKeyEvent(prev, false) }
                    direction?.let { sendKeyEvent(it, true) }
                    currentDirection = direction
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dpad.setImageResource(R.drawable.dirpad)
                // Releases the held key so the page is not left with an arrow stuck down.
                currentDirection?.let { sendKeyEvent(it, false) }
                currentDirection = null
            }
        }

        // Returning true for every event keeps the following move and up events coming to this
        // listener.
        return true
    }

    private fun sendKeyEvent(direction: String, isPressed: Boolean) {
        // Maps direction names to the DOM keyCode values of the arrow keys; any other name returns
        // without sending anything.
        val keyCode = when (direction) {
            "Up" -> 38
            "Down" -> 40
            "Left" -> 37
            "Right" -> 39
            else -> return
        }
        val eventType = if (isPressed) "keydown" else "keyup"
        val js = "document.dispatchEvent(new KeyboardEvent('$eventType', { keyCode: $keyCode }));"
        // The result callback is null, so whatever the script returns is ignored.
        webView.evaluateJavascript(js, null)
    }

    fun showDPad() {
        dpad.visibility = View.VISIBLE
    }

    fun setDPadVisibility(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden pad also takes no layout space.
        dpad.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun isDPadVisible(): Boolean {
        return dpad.visibility == View.VISIBLE
    }
}
