/*
 * Decodes Opus packets into little-endian PCM16 bytes using the pure-Java Concentus decoder, which
 * the constructor creates once. decode fills a buffer sized for 20 ms at the configured rate and
 * converts the samples to bytes; a failed or empty decode drops only that frame. reset clears the
 * decoder state and rebuilds the decoder if that throws. After release, the decoder is null and
 * decode returns null, and reset does not bring it back.
 */
package com.fenvenia.huixiang_app

import android.util.Log
import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * Opus 解码管理器 — 纯 Java Concentus 实现
 *
 * 降级策略：
 *   Concentus 初始化失败
 *   → degraded=true
 *   → decode 返回 null
 *   单帧解码失败 → 丢弃该帧
 */
class OpusDecoderManager(
  private val sampleRate: Int = 24000,
  private val channels: Int = 1,
) {
  companion object {
    private const val TAG = "OpusDecoder"
  }

  private var decoder: OpusDecoder? = null
  private var degraded = false

  // 20ms 帧的样本数：24000 × 20 / 1000 = 480 样本
  private val frameSize = (sampleRate * 20) / 1000

  val available: Boolean get() = decoder != null && !degraded

  init {
    tryInit()
  }

  private fun tryInit() {
    try {
      decoder = OpusDecoder(sampleRate, channels)
      Log.i(TAG, "Concentus OpusDecoder init OK: $sampleRate Hz, $channels ch, frameSize=$frameSize")
    } catch (e: Exception) {
      Log.e(TAG, "Concentus init failed: $e, switching to PCM passthrough", e)
      degraded = true
    }
  }

  /**
   * 解码一帧 Opus 压缩数据为 PCM16（小端序字节）。
   * 返回 null 表示解码失败。
   */
  fun decode(opusData: ByteArray): ByteArray? {
    if (!available) return null
    val decoder = this.decoder ?: return null

    return try {
      // The output capacity is one 20 ms frame, e.g. 480 samples at 24000 Hz.
      val pcm = ShortArray(frameSize)
      val samples = decoder.decode(opusData, 0, opusData.size, pcm, 0, frameSize, false)
      if (samples <= 0) {
        Log.w(TAG, "decode: 0 samples, possibly FEC or corrupt frame")
        return null
      }
      // ShortArray → ByteArray（小端序 PCM16）
      val pcmBytes = ByteArray(samples * 2)
      for (i in 0 until samples) {
        val sample = pcm[i].toInt()
        pcmBytes[i * 2] = (sample and 0xFF).toByte()
        pcmBytes[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
      }
      Log.d(TAG, "decode: ${opusData.size}B Opus → ${pcmBytes.size}B PCM ($samples samples)")
      pcmBytes
    } catch (e: Exception) {
      Log.e(TAG, "decode error: $e, dropping frame", e)
      null
    }
  }

  /** 重置解码器状态，失败时重新初始化 */
  fun reset() {
    // Returns early only when the initial Concentus construction failed.
    if (degraded && decoder == null) return
    try {
      decoder?.resetState()
    } catch (e: Exception) {
      Log.w(TAG, "reset failed: $e, reinitializing", e)
      // release clears degraded, so tryInit starts fresh; if it fails again, degraded becomes
      // true.
      release()
      tryInit()
    }
  }

  fun release() {
    // degraded is left false, so available turns false only through the null decoder.
    decoder = null
    degraded = false
    Log.i(TAG, "released")
  }
}
