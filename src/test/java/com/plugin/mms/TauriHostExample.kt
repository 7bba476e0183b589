/*
 * Lets a test or a command line call an ExamplePlugin command as the host would and see the
 * outcome. call finds the @Command method by reflection and passes it an Invoke whose answer goes
 * onto a queue. It then runs the main looper until that answer arrives or 20 seconds pass. started
 * drains the activities the plug-in launched, and describe flattens each intent, nested ones
 * included, for printing.
 */
package com.plugin.mms

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Does the Tauri host's part and no more: creates the plug-in on an activity, calls one @Command with its JSON
 * arguments, waits for the answer while the main looper runs, and prints it with each activity that was started.
 * mvn test -Dtest=TauriHostExample -Dcommand=ping -Dargs='{"value":"hi"}'
 */
@RunWith(RobolectricTestRunner::class)
class TauriHostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // args defaults to "{}" when the property is unset.
        val (data, error) = call(ExamplePlugin(activity), System.getProperty("command"), System.getProperty("args") ?: "{}")
        println(if (error == null) "resolve: $data" else "reject: $error")
        // Drains the started activities, so a later started call would not list them again.
        started(activity).forEach { println("started: " + describe(it)) }
    }

    companion object {
        fun call(plugin: ExamplePlugin, command: String, args: String): Pair<JSObject?, String?> {
            val answers = LinkedBlockingQueue<Pair<JSObject?, String?>>()
            // Fails unless exactly one public method has this name and carries @Command.
            val method = plugin.javaClass.methods.single { it.name == command && it.isAnnotationPresent(Command::class.java) }
            // The Invoke's answer lambda turns both resolve and reject into one pair on the queue,
            // so the loop below needs no other signal.
            method.invoke(plugin, Invoke(args) { data, error -> answers.put(data to error) })
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                // Runs work posted to the main looper, which some commands may need before they
                // answer.
                shadowOf(Looper.getMainLooper()).idle()
                // Waits up to 20 ms per pass, so a command answering from another thread is seen
                // between idles.
                val answer = answers.poll(20, TimeUnit.MILLISECONDS) ?: continue
                // Idles once more after the answer, so activities started by work posted before or
                // with it are recorded.
                shadowOf(Looper.getMainLooper()).idle()
                return answer
            }
            // Reached only after 20 seconds with no answer.
            throw AssertionError("$command gave no answer")
        }

        fun started(activity: Activity): List<Intent> =
            generateSequence { shadowOf(activity).nextStartedActivity }.toList()

        fun describe(intent: Intent): String {
            // Intent extras are described recursively, which shows a chooser's wrapped
            // EXTRA_INTENT. With no extras, this prints null.
            val extras = intent.extras?.let { e -> e.keySet().associateWith { key -> e.get(key)?.let { if (it is Intent) describe(it) else it } } }
            return "action=${intent.action} data=${intent.data} type=${intent.type} extras=$extras"
        }
    }
}
