/*
 * Tests MediaCodecOpusDecoder against a Robolectric codec registered for audio/opus before each
 * test. The codec records the 19-byte csd-0 header it is configured with, and emits each input
 * byte as one PCM16 sample: the byte, then a zero. One test checks that header and the decoded
 * output; the other overflows the 64-byte input buffer.
 */
package com.fenvenia.huixiang_app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MediaCodecOpusDecoderTest {
    /**
     * Set by onConfigured; stays null if the decoder never configures the codec.
     */
    private var head: ByteArray? = null

    /** The device's codec: 64-byte input buffers; each input byte comes out as one PCM16 sample */
    @Before
    fun registerCodec() = ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(64, 128,
        object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                while (input.hasRemaining()) output.put(input.get()).put(0)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                head = ByteArray(19).also { format.getByteBuffer("csd-0")!!.get(it) }
            }
        }))

    @Test
    fun configuresOpusHeadAndReturnsCodecOutput() {
        val decoder = MediaCodecOpusDecoder(24000)
        // "OpusHead", version 1, 1 channel, pre-skip 0, input rate 48000 little-endian, gain 0, family 0
        val opusHead = "OpusHead".toByteArray() + byteArrayOf(1, 1, 0, 0, 0x80.toByte(), 0xBB.toByte(), 0, 0, 0, 0, 0)
        assertArrayEquals(opusHead, head)
        // Input bytes 7 and 9 come back as the little-endian samples 7,0 and 9,0.
        assertArrayEquals(byteArrayOf(7, 0, 9, 0), decoder.decode(byteArrayOf(7, 9)))
    }

    @Test
    fun packetLargerThanInputBufferLeavesItUnavailable() {
        val decoder = MediaCodecOpusDecoder(24000)
        // At 65 bytes the packet is one byte over the input buffer, and the test expects later
        // packets to be refused as well.
        assertNull(decoder.decode(ByteArray(65)))
        assertFalse(decoder.available)
        assertNull(decoder.decode(byteArrayOf(7, 9)))
    }
}
