/*
 * Wires the one screen: the WebView, with JavaScript on, is shared by the two managers that the
 * top buttons drive, and the login button posts the typed name and password through Volley. A
 * success hides the form and shows the answered page, while an error only shows a toast.
 */
package com.cysalia.only

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.Volley

/**
 * The start: the WebView with the key buttons and the D-pad over it, and the login form that
 * loads the game's page into it.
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
            // Toggles from the manager's own visibility state, so each click flips it.
            dPadManager.setDPadVisibility(!dPadManager.isDPadVisible())
        }

        val loginForm = findViewById<View>(R.id.login_form)!!
        val username = findViewById<EditText>(R.id.username)!!
        val password = findViewById<EditText>(R.id.password)!!
        val loginUrl = getString(R.string.login_url)
        // One queue serves every login click, and the fields are read at click time, so each click
        // sends the text as it stands then.
        val requestQueue = Volley.newRequestQueue(this)
        findViewById<Button>(R.id.btn_login)?.setOnClickListener {
            requestQueue.add(LoginStringRequest(loginUrl, username.text.toString(), password.text.toString(),
                Response.Listener { page ->
                    loginForm.visibility = View.GONE
                    // With loginUrl as base URL, relative links and scripts in the answered page
                    // resolve against the login server.
                    webView.loadDataWithBaseURL(loginUrl, page, "text/html", "UTF-8", null)
                },
                Response.ErrorListener {
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
                }))
        }
    }
}
