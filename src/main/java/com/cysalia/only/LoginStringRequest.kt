/*
 * Volley string request that POSTs a login: getParams supplies the username, password and a fixed
 * type field, which Volley form-encodes into the request body, and the response or error goes to
 * the given listeners.
 */
package com.cysalia.only

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoginStringRequest(
    url: String,
    private val username: String,
    private val password: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return hashMapOf(
            "username" to username,
            "password" to password,
            "type" to "8"
        )
    }
}
