/*
 * Plays streamed 24000 Hz mono PCM16 through one streaming AudioTrack, and whole WAV files through
 * a second, static AudioTrack. write only enqueues a chunk and raises the pending count. The
 * single writer thread that init starts takes chunks in order, writes them to the track, counts
 * their frames and passes band levels for each chunk to amplitudeCallback. interrupt sets a flag
 * that makes both write and the writer drop data, and flushes the track until resume clears the
 * flag. isPlaying combines pending, framesWritten and the head position with the replay track's
 * state, and release stops the writer and frees both tracks.
 */
package com.fenvenia.huixiang_app

import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 流式播放器 — AudioTrack（24000 Hz 单声道 PCM16）
 *
 * write 只入队，写线程按顺序写入 AudioTrack，并为每块计算频段电平。
 * WAV 回放使用独立的 AudioTrack。
 */
class StreamingAudioPlayer {
  companion object {
    private const val TAG = "StreamingAudioPlayer"
    private const val SAMPLE_RATE = 24000 // OpusDecoderManager 的输出采样率
    private const val BANDS = 8
    /**
     * bandLevels maps bins from 0 to MAX_FREQ into BANDS equal bands, each 12000 / 8 = 1500 Hz
     * wide.
     */
    private const val MAX_FREQ = 12000 // 24000 Hz 的奈奎斯特频率
    /**
     * Caps the samples bandLevels reads per chunk, so each call does fewer than 256 bins of at
     * most 512 steps.
     */
    private const val MAX_ANALYSIS_SAMPLES = 512
  }

  private var track: AudioTrack? = null
  private var replayTrack: AudioTrack? = null
  /**
   * Frame count of the current WAV; isPlaying treats the replay as finished once the replay head
   * reaches it.
   */
  private var replayFrames = 0
  private var writer: Thread? = null
  private val queue = LinkedBlockingQueue<ByteArray>()
  // Chunks queued or being written
  private val pending = AtomicInteger()
  /**
   * Frames handed to the streaming track since the last interrupt; isPlaying compares it with the
   * head position, so it stays true until the written audio has been played.
   */
  @Volatile private var framesWritten = 0L
  @Volatile private var interrupted = false
  private var volume = 1f

  @Volatile var amplitudeCallback: ((FloatArray) -> Unit)? = null

  val isInitialized: Boolean get() = track?.state == AudioTrack.STATE_INITIALIZED

  val isPlaying: Boolean
    get() {
      val t = track
      val streaming = t != null && !interrupted &&
        (pending.get() > 0 || framesWritten > t.playbackHeadPosition)
      val replay = replayTrack
      return streaming || (replay != null && replay.playState == AudioTrack.PLAYSTATE_PLAYING &&
        replay.playbackHeadPosition < replayFrames)
    }

  fun init(): Boolean {
    // A second init returns true without building a second track or starting a second writer
    // thread.
    if (isInitialized) return true
    return try {
      val minBuffer = AudioTrack.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
      )
      // At least 200 ms of audio, so the writer thread keeps ahead of playback.
      val t = buildTrack(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, maxOf(minBuffer, SAMPLE_RATE * 2 / 5), AudioTrack.MODE_STREAM)
      track = t
      t.play()
      // The loop holds t itself, not the track field, and only ends when release interrupts the
      // thread.
      writer = Thread({ writeLoop(t) }, "StreamingAudioWriter").apply { start() }
      Log.i(TAG, "init OK: $SAMPLE_RATE Hz mono PCM16")
      true
    } catch (e: Exception) {
      Log.e(TAG, "init failed: $e", e)
      // If buildTrack threw, track is still null; if play or the thread start threw, the built
      // track is released here.
      track?.release()
      track = null
      false
    }
  }

  /** 入队 PCM16 小端序字节；interrupt 之后到 resume 之前的数据被丢弃 */
  fun write(pcm: ByteArray) {
    // Before init or after release there is no writer, so the chunk is dropped rather than queued
    // with nobody to take it.
    if (interrupted || writer == null) return
    // Raised before put, so the writer's decrement can never take the count below zero, and
    // isPlaying sees the chunk at once.
    pending.incrementAndGet()
    queue.put(pcm)
  }

  private fun writeLoop(t: AudioTrack) {
    try {
      while (true) {
        val chunk = queue.take()
        try {
          // A chunk taken after interrupt is skipped, but the finally block still counts it down.
          if (interrupted) continue
          t.write(chunk, 0, chunk.size)
          if (interrupted) {
            // Cut off while writing: what it wrote is not played.
            t.pause()
            t.flush()
          } else {
            // Mono PCM16 uses 2 bytes per frame; 960 bytes give 480 frames, or 20 ms at 24000 Hz.
            framesWritten += chunk.size / 2
            // The callback runs on the writer thread, once per chunk that was written and not cut
            // off.
            amplitudeCallback?.invoke(bandLevels(chunk))
          }
        } finally {
          pending.decrementAndGet()
        }
      }
    } catch (_: InterruptedException) {
      Log.i(TAG, "writer stopped")
    }
  }

  /** 丢弃排队数据并立即停止；之后的 write 被丢弃直到 resume */
  fun interrupt() {
    interrupted = true
    val dropped = ArrayList<ByteArray>()
    queue.drainTo(dropped)
    // Only the chunk the writer may be holding stays counted; the writer counts it down when it
    // finishes.
    pending.addAndGet(-dropped.size)
    track?.pause()
    track?.flush()
    // Reset so isPlaying does not wait for frames that flush has discarded.
    framesWritten = 0
    Log.i(TAG, "interrupt: dropped ${dropped.size} chunks")
  }

  fun resume() {
    interrupted = false
    // interrupt paused the track, so playback has to be restarted here.
    track?.play()
  }

  fun setVolume(volume: Float) {
    // Stored so that buildTrack applies it to tracks built later, such as the next replay track.
    this.volume = volume
    track?.setVolume(volume)
    replayTrack?.setVolume(volume)
  }

  /** 在独立的 AudioTrack 上播放 RIFF/WAVE PCM16 文件 */
  fun startReplay(wav: ByteArray) {
    // Frees any earlier replay first, so at most one replay track exists, even when the new bytes
    // are not a valid WAV.
    stopReplay()
    val fmt = parseWav(wav)
    if (fmt == null) {
      Log.w(TAG, "startReplay: not a PCM16 WAV (${wav.size}B), nothing played")
      return
    }
    val (rate, channels, data) = fmt
    val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
    // A static track sized exactly to the PCM; all the data is written once, before play.
    val t = buildTrack(rate, mask, data.size, AudioTrack.MODE_STATIC)
    replayTrack = t
    // Example: 6400 bytes of stereo PCM16 give 6400 / 4 = 1600 frames.
    replayFrames = data.size / (2 * channels)
    t.write(data, 0, data.size)
    t.play()
    Log.i(TAG, "startReplay: ${data.size}B at $rate Hz, $channels ch")
  }

  fun stopReplay() {
    replayTrack?.release()
    replayTrack = null
  }

  fun release() {
    interrupted = true
    writer?.interrupt()
    writer = null
    queue.clear()
    pending.set(0)
    stopReplay()
    track?.release()
    track = null
    Log.i(TAG, "released")
  }

  private fun buildTrack(rate: Int, channelMask: Int, bufferBytes: Int, mode: Int): AudioTrack =
    AudioTrack.Builder()
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(rate)
          .setChannelMask(channelMask)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build(),
      )
      .setBufferSizeInBytes(bufferBytes)
      .setTransferMode(mode)
      .build()
      .also { it.setVolume(volume) }

  /** (rate, channels, PCM) of a mono or stereo PCM16 WAV, else null */
  private fun parseWav(wav: ByteArray): Triple<Int, Int, ByteArray>? {
    if (wav.size < 12 || ascii(wav, 0) != "RIFF" || ascii(wav, 8) != "WAVE") return null
    val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var format = 0
    var channels = 0
    var rate = 0
    var bits = 0
    var pos = 12
    // Each chunk starts with an 8-byte header: a 4-byte ASCII id, then a little-endian 32-bit body
    // size.
    while (pos + 8 <= wav.size) {
      val id = ascii(wav, pos)
      val size = buf.getInt(pos + 4)
      val body = pos + 8
      if (id == "data") {
        // The fmt chunk must come before data; format 1 is integer PCM.
        if (format != 1 || bits != 16 || channels !in 1..2 || rate <= 0) return null
        // A streamed WAV may give a size beyond its end, or 0xFFFFFFFF.
        val end = if (size < 0 || size > wav.size - body) wav.size else body + size
        return if (end > body) Triple(rate, channels, wav.copyOfRange(body, end)) else null
      }
      // For any chunk other than data, a size that runs past the end rejects the whole file.
      if (size < 0 || size > wav.size - body) return null
      // Within the fmt body, offsets 0, 2, 4 and 14 hold the format tag, channel count, sample
      // rate and bits per sample.
      if (id == "fmt " && size >= 16) {
        format = buf.getShort(body).toInt()
        channels = buf.getShort(body + 2).toInt()
        rate = buf.getInt(body + 4)
        bits = buf.getShort(body + 14).toInt()
      }
      // Odd-sized chunks carry one pad byte: a chunk of size 3 at pos 12 moves pos to 24.
      pos = body + size + (size and 1)
    }
    return null
  }

  private fun ascii(bytes: ByteArray, offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)

  /** 频段电平：前 512 个样本逐频点 DFT（Goertzel），归入 0-12 kHz 的等宽频段，0..1 */
  private fun bandLevels(pcm: ByteArray): FloatArray {
    val levels = FloatArray(BANDS)
    val n = min(pcm.size / 2, MAX_ANALYSIS_SAMPLES)
    // A chunk with fewer than 2 samples gives all-zero levels.
    if (n < 2) return levels
    val x = DoubleArray(n) {
      ((pcm[it * 2 + 1].toInt() shl 8) or (pcm[it * 2].toInt() and 0xFF)) / 32768.0
    }
    // Skips bin 0 (DC) and stops below n/2; for n = 480 the bins run from 1 to 239, spaced 24000 /
    // 480 = 50 Hz apart.
    for (k in 1 until (n + 1) / 2) {
      val c = 2 * cos(2 * PI * k / n)
      var s1 = 0.0
      var s2 = 0.0
      for (v in x) {
        val s = v + c * s1 - s2
        s2 = s1
        s1 = s
      }
      // |X_k|²; a sine of amplitude a gives 4|X_k|²/n² = a² at its bin
      val power = s1 * s1 + s2 * s2 - c * s1 * s2
      // Example: n = 480 and k = 60 give 3000 Hz, and 3000 * 8 / 12000 = 2, so band 2; min keeps
      // the top bins in band 7.
      val band = min(k * SAMPLE_RATE / n * BANDS / MAX_FREQ, BANDS - 1)
      // Powers of all the bins that fall in a band are summed.
      levels[band] += (4 * power / (n.toDouble() * n)).toFloat()
    }
    // The square root turns summed power back into an amplitude, capped at 1.
    for (b in levels.indices) levels[b] = sqrt(levels[b]).coerceAtMost(1f)
    return levels
  }
}
