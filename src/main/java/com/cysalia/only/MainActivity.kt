package com.cysalia.only

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The start: the WebView with the key buttons and the D-pad over it.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val root = findViewById<FrameLayout>(R.id.root)!!
        val webView = findViewById<WebView>(R.id.webView)!!
        // Both managers send their key events as JavaScript run in the page.
        webView.settings.javaScriptEnabled = true

        val gamepadManager = GamepadManager(this, webView, root)
        val dPadManager = DPadManager(this, webView, root)
        findViewById<Button>(R.id.btn_keys)?.setOnClickListener { gamepadManager.showGamepadDialog() }
        findViewById<Button>(R.id.btn_dpad)?.setOnClickListener {
            dPadManager.setDPadVisibility(!dPadManager.isDPadVisible())
        }
    }
}
