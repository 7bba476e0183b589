/*
 * Logs the given string at info level and returns it unchanged.
 */
package com.plugin.mms

import android.util.Log

class Example {
    fun pong(value: String): String {
        Log.i("Pong", value)
        return value
    }
}
