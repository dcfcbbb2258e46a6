/*
 * Places draggable on-screen key buttons over a WebView and turns touches on them into JavaScript
 * keydown and keyup events sent to the loaded page. A dialog picks a key, addKeyButton creates its
 * button, and that button's touch listener drags it, presses and releases the key, and saves its
 * position. Releasing a button over the delete zone removes it. The map of buttons on screen and
 * the SharedPreferences entries stay in step: saveKeyPosition writes entries, removeKeyPosition
 * clears them, and loadKeyPositions rebuilds the buttons from them at construction.
 */
package com.cysalia.only

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * The buttons and the delete zone are added straight to rootView, so view x and y are measured in
 * rootView's coordinates.
 */
class GamepadManager(
    private val context: Context,
    private val webView: WebView,
    private val rootView: FrameLayout
) {
    /**
     * Each button is stored as three entries named after its label, label_x, label_y and
     * label_code, and loadKeyPositions finds buttons again through the _x suffix.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("GamepadPrefs", Context.MODE_PRIVATE)
    /**
     * The icon that a button is dropped on to delete it, shown only while some button is being
     * touched. Its size and margin are in pixels because FrameLayout.LayoutParams takes pixels.
     */
    private val deleteZone: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_delete)
        val params = FrameLayout.LayoutParams(100, 100).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = 30
        }
        layoutParams = params
        visibility = View.GONE
        // It is added while the object is being built, before any key button, so later buttons are
        // drawn above it.
        this@GamepadManager.rootView.addView(this) // Add the deleteZone to the root layout
    }

    /**
     * Buttons on screen, keyed by label; addKeyButton allows at most one button per label.
     */
    private val keyButtons = mutableMapOf<String, Button>()
    private var dX = 0f
    private var dY = 0f

    /**
     * The property initializers above run first, so keyButtons and deleteZone exist before saved
     * buttons are rebuilt.
     */
    init {
        loadKeyPositions()
    }

    /**
     * Each choice adds at most one button and closes the dialog, even when that key's button is
     * already on screen.
     */
    fun showGamepadDialog() {
        val dialog = AlertDialog.Builder(context)
            .setView(R.layout.dialog_gamepad)
            .create()

        // With a transparent window background, only the dialog layout itself is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The buttons are looked up after show(), because the dialog's layout is inflated when it
        // is shown. The ?. calls skip any id the layout does not contain.
        dialog.show()

        // Key codes below are JavaScript keyCode values dispatched to the WebView
        dialog.findViewById<Button>(R.id.btn_ctrl)?.setOnClickListener {
            addKeyButton("Ctrl", 17)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_shift)?.setOnClickListener {
            addKeyButton("Shift", 16)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_enter)?.setOnClickListener {
            addKeyButton("Enter", 13)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_space)?.setOnClickListener {
            addKeyButton("Space", 32)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_esc)?.setOnClickListener {
            addKeyButton("ESC", 27)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_tab)?.setOnClickListener {
            addKeyButton("TAB", 9)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_up)?.setOnClickListener {
            addKeyButton("Up", 38)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_down)?.setOnClickListener {
            addKeyButton("Down", 40)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_left)?.setOnClickListener {
            addKeyButton("Left", 37)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_right)?.setOnClickListener {
            addKeyButton("Right", 39)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_a)?.setOnClickListener {
            addKeyButton("A", 65)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_b)?.setOnClickListener {
            addKeyButton("B", 66)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_c)?.setOnClickListener {
            addKeyButton("C", 67)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_d)?.setOnClickListener {
            addKeyButton("D", 68)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_e)?.setOnClickListener {
            addKeyButton("E", 69)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_f)?.setOnClickListener {
            addKeyButton("F", 70)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_g)?.setOnClickListener {
            addKeyButton("G", 71)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_h)?.setOnClickListener {
            addKeyButton("H", 72)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_i)?.setOnClickListener {
            addKeyButton("I", 73)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_j)?.setOnClickListener {
            addKeyButton("J", 74)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_k)?.setOnClickListener {
            addKeyButton("K", 75)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_l)?.setOnClickListener {
            addKeyButton("L", 76)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_m)?.setOnClickListener {
            addKeyButton("M", 77)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_n)?.setOnClickListener {
            addKeyButton("N", 78)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_o)?.setOnClickListener {
            addKeyButton("O", 79)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_p)?.setOnClickListener {
            addKeyButton("P", 80)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_q)?.setOnClickListener {
            addKeyButton("Q", 81)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_r)?.setOnClickListener {
            addKeyButton("R", 82)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_s)?.setOnClickListener {
            addKeyButton("S", 83)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_t)?.setOnClickListener {
            addKeyButton("T", 84)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_u)?.setOnClickListener {
            addKeyButton("U", 85)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_v)?.setOnClickListener {
            addKeyButton("V", 86)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_w)?.setOnClickListener {
            addKeyButton("W", 87)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_x)?.setOnClickListener {
            addKeyButton("X", 88)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_y)?.setOnClickListener {
            addKeyButton("Y", 89)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_z)?.setOnClickListener {
            addKeyButton("Z", 90)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_0)?.setOnClickListener {
            addKeyButton("0", 48)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_1)?.setOnClickListener {
            addKeyButton("1", 49)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_2)?.setOnClickListener {
            addKeyButton("2", 50)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_3)?.setOnClickListener {
            addKeyButton("3", 51)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_4)?.setOnClickListener {
            addKeyButton("4", 52)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_5)?.setOnClickListener {
            addKeyButton("5", 53)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_6)?.setOnClickListener {
            addKeyButton("6", 54)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_7)?.setOnClickListener {
            addKeyButton("7", 55)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_8)?.setOnClickListener {
            addKeyButton("8", 56)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btn_9)?.setOnClickListener {
            addKeyButton("9", 57)
            dialog.dismiss()
        }
    }


    /**
     * A label already in keyButtons is ignored, so loadKeyPositions and the dialog cannot create a
     * second button for the same key. A new button has no x or y set, so it first appears at the
     * FrameLayout's top-left.
     */
    fun addKeyButton(key: String, keyCode: Int) {
        if (keyButtons.containsKey(key)) return

        val button = Button(context).apply {
            text = key
            // The size is 80 by 80 pixels, not density-scaled units.
            layoutParams = FrameLayout.LayoutParams(80, 80)
            background = ContextCompat.getDrawable(context, R.drawable.round_button)
            textSize = 16f
            setTextColor(Color.BLACK)

            setOnTouchListener(object : View.OnTouchListener {
                // The offset from the finger to the button's corner, kept separately for each
                // button so that two buttons can be dragged independently.
                private var dX = 0f
                private var dY = 0f

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Example: a button at x 200 touched at screen x 250 gives dX -50.
                            // Moving the finger to 300 puts the button at 250, keeping the finger
                            // at the same spot on the button.
                            dX = v.x - event.rawX
                            dY = v.y - event.rawY
                            v.alpha = 0.5f
                            // The key goes down on touch and stays down until the finger lifts or
                            // the gesture is cancelled, so dragging a button also holds its key.
                            sendKeyEvent(keyCode, true)
                            // The delete zone appears for the length of the touch, not only while
                            // the button is moving.
                            deleteZone.visibility = View.VISIBLE
                        }
                        MotionEvent.ACTION_UP -> {
                            v.alpha = 1f
                            sendKeyEvent(keyCode, false)
                            deleteZone.visibility = View.GONE
                            // The position is saved before the delete check, so a deleted button's
                            // entries are written and then removed by removeKeyPosition in the
                            // same pass.
                            saveKeyPosition(key, keyCode, v.x, v.y)

                            // Releasing the button over the delete zone removes it
                            val rect = Rect()
                            deleteZone.getHitRect(rect)
                            // The hit rect is in the root's coordinates; moved by the root's place
                            // on screen, it compares with the touch's screen position.
                            val rootOnScreen = IntArray(2).also { this@GamepadManager.rootView.getLocationOnScreen(it) }
                            // Example: with the root at screen y 80 and the zone's hit rect top at
                            // 1500, the rect top becomes 1580, matching event.rawY.
                            rect.offset(rootOnScreen[0], rootOnScreen[1])
                            if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                                if (v.parent != null) { // Ensure the view has a parent
                                    (v.parent as ViewGroup).removeView(v)
                                    keyButtons.remove(key)
                                    removeKeyPosition(key)
                                }
                            }
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            v.alpha = 1f
                            // A cancelled gesture releases the key and hides the zone but saves no
                            // position, so the button's last saved place is restored on the next
                            // load.
                            sendKeyEvent(keyCode, false)
                            deleteZone.visibility = View.GONE
                        }
                        MotionEvent.ACTION_MOVE -> {
                            v.x = event.rawX + dX
                            v.y = event.rawY + dY
                        }
                    }
                    // Returning true for every action consumes ACTION_DOWN, which is what makes
                    // the view receive the MOVE, UP and CANCEL events of the same gesture.
                    return true
                }
            })
        }

        // Registering the button in keyButtons lets loadKeyPositions position it and the delete
        // path remove it by label.
        keyButtons[key] = button
        rootView.addView(button)
    }



    /**
     * The event is built as a JavaScript string and dispatched on document. The null callback
     * means the script's result is ignored.
     */
    private fun sendKeyEvent(keyCode: Int, isPressed: Boolean) {
        // Dispatch a keyboard event to the page loaded in the WebView
        val action = if (isPressed) "keydown" else "keyup"
        val jsCode = "document.dispatchEvent(new KeyboardEvent('$action', { keyCode: $keyCode }));"
        webView.evaluateJavascript(jsCode, null)
    }

    /**
     * apply() writes in the background, so a save and a later removeKeyPosition for the same label
     * take effect in the order they were called.
     */
    private fun saveKeyPosition(key: String, keyCode: Int, x: Float, y: Float) {
        sharedPreferences.edit().apply {
            putFloat("${key}_x", x)
            putFloat("${key}_y", y)
            putInt("${key}_code", keyCode)
            apply()
        }
    }

    /**
     * Example: saved entries Up_x, Up_y and Up_code=38 give baseKey "Up", which rebuilds the Up
     * button at the saved place. Labels come from stored key names, so a label is rebuilt exactly
     * as it was saved.
     */
    private fun loadKeyPositions() {
        sharedPreferences.all.keys.filter { it.endsWith("_x") }.forEach { key ->
            val baseKey = key.removeSuffix("_x")
            val x = sharedPreferences.getFloat("${baseKey}_x", 0f)
            val y = sharedPreferences.getFloat("${baseKey}_y", 0f)
            val keyCode = sharedPreferences.getInt("${baseKey}_code", 0)

            // A missing code entry reads as 0, and that label is then skipped rather than given a
            // button.
            if (keyCode != 0) {
                addKeyButton(baseKey, keyCode)
                // The position is set after addKeyButton, since addKeyButton places a new button
                // at the origin.
                keyButtons[baseKey]?.apply {
                    this.x = x
                    this.y = y
                }
            }
        }
    }

    /**
     * This clears all three entries for the label, so loadKeyPositions will no longer see it.
     */
    private fun removeKeyPosition(key: String) {
        sharedPreferences.edit().apply {
            remove("${key}_x")
            remove("${key}_y")
            remove("${key}_code")
            apply()
        }
    }

    /**
     * This returns Android KeyEvent codes, not the JavaScript keyCode values that addKeyButton and
     * sendKeyEvent use, and 0 for any other label.
     */
    private fun getKeyCodeFromKey(key: String): Int {
        return when (key) {
            "X" -> KeyEvent.KEYCODE_X
            "Z" -> KeyEvent.KEYCODE_Z
            "Up" -> KeyEvent.KEYCODE_DPAD_UP
            "Down" -> KeyEvent.KEYCODE_DPAD_DOWN
            "Left" -> KeyEvent.KEYCODE_DPAD_LEFT
            "Right" -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> 0 // Return 0 for unknown keys
        }
    }
}
