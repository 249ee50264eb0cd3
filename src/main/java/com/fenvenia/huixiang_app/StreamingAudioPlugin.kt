/*
 * Bridges Flutter to a native streaming audio player: method-channel calls feed PCM or
 * Opus-decoded audio, control playback and replay WAV data, while the event channel pushes
 * amplitude bands back to Dart. The player and Opus decoder are created lazily when first needed.
 * Release or engine detach drops both, so later calls rebuild them. Listening to the amplitude
 * stream also creates the player and attaches its callback. The stored sink is read again on each
 * delivery, so a cancelled stream receives nothing.
 */
package com.fenvenia.huixiang_app

import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StreamingAudioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    companion object {
        private const val TAG = "StreamingAudioPlugin"
        private const val METHOD_CHANNEL = "streaming_audio"
        private const val EVENT_CHANNEL = "streaming_audio/amplitude"
    }

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel. A non-null value means Dart is listening, and
     * ensurePlayer uses it to reconnect a rebuilt player.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var player: StreamingAudioPlayer? = null
    private var opusDecoder: OpusDecoderManager? = null
    /**
     * Amplitude events are posted through this main-looper handler, so sink calls run on the main
     * thread whatever thread the player's callback comes from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ---- FlutterPlugin lifecycle ----

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine — registering plugin")
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel?.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel?.setStreamHandler(this)
        Log.i(TAG, "onAttachedToEngine — done")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "onDetachedFromEngine")
        // Handlers are unhooked first, then the player and decoder are released and nulled, the
        // same teardown as handleRelease.
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        player?.release()
        opusDecoder?.release()
        player = null
        opusDecoder = null
    }

    // ---- MethodCallHandler ----

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "onMethodCall: ${call.method}")
        // An exception from any handler reaches Dart as an AUDIO_ERROR carrying its message.
        // Handlers themselves answer success even for missing arguments.
        try {
            when (call.method) {
                "init" -> handleInit(call, result)
                "feedOpus" -> handleFeedOpus(call, result)
                "feedPcm" -> handleFeedPcm(call, result)
                "interrupt" -> handleInterrupt(result)
                "resume" -> handleResume(result)
                "replayWav" -> handleReplayWav(call, result)
                "stopReplay" -> handleStopReplay(result)
                "release" -> handleRelease(result)
                "setVolume" -> handleSetVolume(call, result)
                "isPlaying" -> handleIsPlaying(result)
                else -> {
                    Log.w(TAG, "unknown method: ${call.method}")
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "method call error: ${call.method} → $e", e)
            result.error("AUDIO_ERROR", e.message, null)
        }
    }

    // ---- Player / Decoder accessors ----

    private fun ensurePlayer(): StreamingAudioPlayer {
        // If a sink exists, creating a player calls onListen, which calls back into this method.
        // The player is already non-null then, so the nesting stops after one level.
        if (player == null) {
            player = StreamingAudioPlayer()
            // A player built after release sends amplitudes to a stream that is still listened to.
            eventSink?.let { onListen(null, it) }
        }
        // Init is tried again on every access while the player reports uninitialized, so a failed
        // init is retried by the next call.
        if (!player!!.isInitialized) {
            val ok = player!!.init()
            Log.i(TAG, "player init=$ok audioTrack=${player!!.isInitialized}")
        }
        return player!!
    }

    // ---- Method handlers ----

    private fun handleInit(call: MethodCall, result: MethodChannel.Result) {
        val p = ensurePlayer()
        // ensurePlayer has already attempted init, so the value Dart receives comes from this
        // second call.
        val ok = p.init()
        Log.i(TAG, "init: result=$ok")
        result.success(ok)
    }

    private fun handleFeedOpus(call: MethodCall, result: MethodChannel.Result) {
        val data = call.arguments as? ByteArray
        if (data == null) {
            Log.w(TAG, "feedOpus: arguments is null")
            result.success(null)
            return
        }
        // The decoder is made on the first Opus packet with the argument 24000. It is kept across
        // packets until release drops it.
        if (opusDecoder == null) opusDecoder = OpusDecoderManager(24000)
        val pcm = opusDecoder!!.decode(data)
        if (pcm != null) {
            Log.i(TAG, "feedOpus: ${data.size}B Opus → ${pcm.size}B PCM")
            ensurePlayer().write(pcm)
        } else {
            // A failed decode skips only this packet: the player is not touched and Dart still
            // gets success.
            Log.w(TAG, "feedOpus: decode failed (degraded or corrupt), skipping ${data.size}B")
        }
        result.success(null)
    }

    private fun handleFeedPcm(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a byte array are treated like null: they are logged and answered
        // with success, never an error.
        val data = call.arguments as? ByteArray
        if (data == null) {
            Log.w(TAG, "feedPcm: arguments is null")
            result.success(null)
            return
        }
        Log.i(TAG, "feedPcm: received ${data.size} bytes")
        ensurePlayer().write(data)
        result.success(null)
    }

    private fun handleInterrupt(result: MethodChannel.Result) {
        Log.i(TAG, "interrupt")
        player?.interrupt()
        // The decoder is reset along with the player, so packets fed after the interruption start
        // from a reset decoder.
        opusDecoder?.reset()
        result.success(null)
    }

    private fun handleResume(result: MethodChannel.Result) {
        // Resume, stopReplay, setVolume and isPlaying never create a player. With none, they just
        // succeed or report false.
        player?.resume()
        result.success(null)
    }

    private fun handleReplayWav(call: MethodCall, result: MethodChannel.Result) {
        val wav = call.arguments as? ByteArray
        if (wav == null) {
            result.success(null)
            return
        }
        Log.i(TAG, "replayWav: ${wav.size} bytes")
        ensurePlayer().startReplay(wav)
        result.success(null)
    }

    private fun handleStopReplay(result: MethodChannel.Result) {
        player?.stopReplay()
        result.success(null)
    }

    private fun handleRelease(result: MethodChannel.Result) {
        Log.i(TAG, "release")
        player?.release()
        opusDecoder?.release()
        // With the fields nulled, the next feed or replay builds a fresh player and the next Opus
        // packet a fresh decoder. An active listener is reattached by ensurePlayer.
        player = null
        opusDecoder = null
        result.success(null)
    }

    /**
     * Any Number is accepted and converted to Float, so an Int 1 becomes 1.0f. Other argument
     * types are ignored.
     */
    private fun handleSetVolume(call: MethodCall, result: MethodChannel.Result) {
        (call.arguments as? Number)?.let { player?.setVolume(it.toFloat()) }
        result.success(null)
    }

    private fun handleIsPlaying(result: MethodChannel.Result) {
        result.success(player?.isPlaying ?: false)
    }

    // ---- EventChannel.StreamHandler ----

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        // Listening creates the player if needed. Each bands array is copied into a List<Double>
        // before posting, so the event carries standard codec types.
        ensurePlayer().amplitudeCallback = { bands ->
            val list = bands.map { it.toDouble() }
            mainHandler.post {
                // The sink is read when the post runs, so bands queued before onCancel are dropped
                // rather than sent.
                eventSink?.success(list)
            }
        }
        Log.i(TAG, "amplitude stream started")
    }

    override fun onCancel(arguments: Any?) {
        // The player's callback stays attached and keeps posting, but each post finds a null sink
        // and sends nothing.
        eventSink = null
        Log.i(TAG, "amplitude stream stopped")
    }
}
