package com.fenvenia.huixiang_app

import android.media.AudioTrack
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** Plays the Dart side of the app: calls on the channels of a launched MainActivity's engine. */
class DartSide(activity: MainActivity) {
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = "$errorCode: $errorMessage" }
        override fun notImplemented() { notImplemented = true }

        override fun toString() = error ?: if (notImplemented) "not implemented" else "$value"
    }

    /** The bytes each AudioTrack received, in the order the tracks were first written */
    val tracks = LinkedHashMap<AudioTrack, ByteArrayOutputStream>()
    val events = ArrayList<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events.add(event) }
    }
    private val messenger = activity.flutterEngine!!.binaryMessenger

    init {
        ShadowAudioTrack.addAudioDataListener { track, bytes, _ ->
            synchronized(tracks) { tracks.getOrPut(track) { ByteArrayOutputStream() }.write(bytes) }
        }
    }

    fun call(method: String, arguments: Any? = null) =
        Reply().also { messenger.invokeMethod("streaming_audio", method, arguments, it) }

    fun listen() = messenger.listen("streaming_audio/amplitude", null, sink)

    fun cancel() = messenger.cancel("streaming_audio/amplitude", null)

    fun bytes(track: Int) = synchronized(tracks) { tracks.values.elementAt(track).toByteArray() }

    /** Waits until the queued audio has reached the AudioTrack, then delivers the events posted meanwhile. */
    fun settle() {
        val end = System.currentTimeMillis() + 5000
        while (call("isPlaying").value == true && System.currentTimeMillis() < end) Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
