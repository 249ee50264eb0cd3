/*
 * Wraps an Android MediaCodec Opus decoder that turns Opus packets into mono PCM16 at the
 * configured output rate. The constructor builds, configures and starts the codec once through
 * tryInit, supplying an OpusHead plus pre-skip and pre-roll buffers; any exception there leaves
 * codec null and degraded set. Each decode call is one synchronous round trip: it queues the whole
 * packet, polls for a single output buffer and copies it out. Any exception in decode calls
 * release, and nothing re-creates the codec, so every later decode on that instance returns null.
 */
package com.fenvenia.huixiang_app

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus 解码器 —— 基于 Android MediaCodec API
 *
 * 输入 Opus 数据，输出 sampleRate 单声道 PCM16。
 * 初始化或解码失败时进入 degraded 状态，decode 返回 null。
 */
class MediaCodecOpusDecoder(
  private val sampleRate: Int = 24000,
) {
  companion object {
    private const val TAG = "MCOpusDecoder"
    /**
     * Wait in microseconds for each input or output dequeue, so 5 ms per attempt.
     */
    private const val TIMEOUT_US = 5000L
  }

  private var codec: MediaCodec? = null
  /**
   * Once true it stays true: a failed init and release both set it, and nothing clears it.
   */
  private var degraded = false
  val available: Boolean get() = codec != null && !degraded

  private val bufferInfo = MediaCodec.BufferInfo()

  init {
    tryInit()
  }

  private fun tryInit() {
    try {
      codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)

      val format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_OPUS,
        sampleRate,
        1, // mono
      )
      // decode never splits a packet, so each packet must fit in a single input buffer.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)

      // ── OpusHead (RFC 7845) ──
      val inputSampleRate = 48000
      // Bytes that are never assigned keep the ByteArray default of zero, which gives pre-skip 0,
      // gain 0 and mapping family 0. The rate is stored little-endian, so 48000 = 0x0000BB80 is
      // written as 0x80, 0xBB, 0x00, 0x00.
      val csd0 = ByteArray(19).apply {
        this[0] = 'O'.code.toByte(); this[1] = 'p'.code.toByte()
        this[2] = 'u'.code.toByte(); this[3] = 's'.code.toByte()
        this[4] = 'H'.code.toByte(); this[5] = 'e'.code.toByte()
        this[6] = 'a'.code.toByte(); this[7] = 'd'.code.toByte()
        this[8] = 1 // version
        this[9] = 1 // channels
        // byte 10-11: pre-skip = 0
        // byte 12-15: input_sample_rate（小端序）
        this[12] = (inputSampleRate and 0xFF).toByte()
        this[13] = ((inputSampleRate shr 8) and 0xFF).toByte()
        this[14] = ((inputSampleRate shr 16) and 0xFF).toByte()
        this[15] = ((inputSampleRate shr 24) and 0xFF).toByte()
        // byte 16-17: output gain = 0，byte 18: channel mapping family = 0
      }
      format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0))
      // csd-1: pre-skip, csd-2: seek pre-roll (80 ms), in ns as native-order 64-bit integers
      format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 0L))
      // 80_000_000 ns is the 80 ms seek pre-roll.
      format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 80_000_000L))
      Log.i(TAG, "OpusHead: inputRate=$inputSampleRate, outputRate=$sampleRate")

      // If createDecoderByType threw, control is already in the catch with codec still null, so
      // this runs only on a created codec.
      codec!!.configure(format, null, null, 0)
      codec!!.start()

      Log.i(TAG, "MediaCodec Opus decoder init OK: $sampleRate Hz mono")
    } catch (e: Exception) {
      Log.w(TAG, "MediaCodec init failed, switching to passthrough: $e")
      degraded = true
      // Frees a codec that was created before configure or start failed.
      codec?.release()
      codec = null
    }
  }

  /**
   * 解码单帧/多帧 Opus 数据，返回 PCM16 ByteArray。
   *
   * 策略：一次 queue input → 轮询 dequeue output（最多 20 次尝试）→ 释放 → 返回。
   */
  fun decode(opusData: ByteArray): ByteArray? {
    if (degraded || codec == null) return null

    return try {
      val decoder = codec!!
      val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)

      // A negative index means no free input buffer within 5 ms; the packet is dropped, but the
      // decoder stays usable.
      if (inIndex >= 0) {
        val inputBuffer = decoder.getInputBuffer(inIndex)
        if (inputBuffer != null) {
          inputBuffer.clear()
          inputBuffer.put(opusData)

          // Every packet is queued with presentation time 0 and no flags.
          decoder.queueInputBuffer(inIndex, 0, opusData.size, 0, 0)

          // 轮询 output 直到拿到数据（最多 20 次）
          var tries = 0
          // Worst case is about 200 ms per call: 20 tries × (5 ms timeout + 5 ms sleep). A
          // format-change result uses up a try without sleeping.
          while (tries < 20) {
            val outIdx = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            if (outIdx >= 0) {
              val outputBuffer = decoder.getOutputBuffer(outIdx)
              if (outputBuffer != null) {
                // Only the first ready output buffer is returned; any further output stays in the
                // codec for a later call to dequeue.
                val pcmData = ByteArray(bufferInfo.size)
                outputBuffer.position(bufferInfo.offset)
                outputBuffer.get(pcmData, 0, bufferInfo.size)
                decoder.releaseOutputBuffer(outIdx, false)
                Log.d(TAG, "decode: ${opusData.size}B Opus → ${pcmData.size}B PCM")
                return pcmData
              }
              decoder.releaseOutputBuffer(outIdx, false)
              return null
            } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              Log.i(TAG, "output format changed: ${decoder.outputFormat}")
            } else if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
              Thread.sleep(5) // 短暂让出 CPU
            } else {
              // Any other negative status ends the call with null, without degrading.
              return null
            }
            tries++
          }
          // 连续 tries 都没拿到，丢弃这帧
          Log.w(TAG, "decode: drained $tries times, no output")
          null
        } else {
          null
        }
      } else {
        Log.w(TAG, "dequeueInputBuffer: $inIndex")
        null
      }
    } catch (e: Exception) {
      Log.w(TAG, "decode error: $e, marking degraded", e)
      // release sets degraded, so a single exception disables this instance for good.
      release()
      null
    }
  }

  /**
   * Can be called more than once; errors from stop or release are ignored.
   */
  fun release() {
    degraded = true
    try { codec?.stop() } catch (_: Exception) {}
    try { codec?.release() } catch (_: Exception) {}
    codec = null
    Log.i(TAG, "released")
  }
}
