// Stand-in for Tauri's Android runtime (Plugin, JSObject, Invoke), the host that loads this plug-in (served by no registry here).
package app.tauri.plugin

import android.app.Activity
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/** Base class of a plug-in; the host creates it with its activity. */
abstract class Plugin(private val activity: Activity)

/** A JSON object handed back to the JavaScript side. */
class JSObject : JSONObject()

/** One call from JavaScript: its JSON arguments, and where its answer goes (data on resolve, message on reject). */
class Invoke(private val argsJson: String, private val answer: (JSObject?, String?) -> Unit) {
    fun <T> parseArgs(type: Class<T>): T =
        ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(argsJson, type)

    fun resolve(data: JSObject) = answer(data, null)

    fun reject(message: String) = answer(null, message)
}
