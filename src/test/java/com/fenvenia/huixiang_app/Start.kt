package com.fenvenia.huixiang_app

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the manifest's launcher activity and plays the Dart side, sending the calls of the file
 * -Dcalls names, one a line as `method [file or number]`. Each track's bytes go to -Dout, where given.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val dart = DartSide(controller.get() as MainActivity)
        dart.listen()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val (method, argument) = (line.trim().split(Regex("\\s+"), 2) + "").take(2)
            val reply = dart.call(method, argument.toDoubleOrNull() ?: argument.takeIf { it.isNotEmpty() }?.let { File(it).readBytes() })
            dart.settle()
            println("${line.trim()} -> $reply")
            dart.events.forEach { bands -> println("  amplitude ${(bands as List<*>).joinToString(" ") { "%.2f".format(it) }}") }
            dart.events.clear()
        }
        val out = System.getProperty("out")?.let { File(it).apply { mkdirs() } }
        dart.tracks.keys.forEachIndexed { i, track ->
            val bytes = dart.bytes(i)
            println("track $i: ${track.sampleRate} Hz, ${track.channelCount} ch, ${bytes.size} bytes")
            out?.let { File(it, "track$i.pcm").writeBytes(bytes) }
        }
        controller.pause().stop().destroy()
    }
}
