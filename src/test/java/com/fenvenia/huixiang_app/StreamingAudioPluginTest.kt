/*
 * Drives the plug-in through DartSide's channel calls on a Robolectric MainActivity built fresh
 * for each test. It checks what reaches ShadowAudioTrack: track formats, byte order and counts,
 * play states, volumes and amplitude events. tone and wav build sine PCM16 and WAV files with a
 * 44-byte header. feedHeld blocks the writer thread inside an AudioTrack write, so a test can call
 * interrupt, isPlaying or more feeds while a chunk is mid-write.
 */
package com.fenvenia.huixiang_app

import android.media.AudioFormat
import android.media.AudioTrack
import android.util.TypedValue
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StreamingAudioPluginTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(controller.get())

    private fun samples(n: Int, hz: Int = 440, rate: Int = 24000) =
        ShortArray(n) { (16000 * Math.sin(2 * Math.PI * hz * it / rate)).toInt().toShort() }

    private fun tone(n: Int, hz: Int = 440, rate: Int = 24000) = ByteBuffer.allocate(n * 2)
        .order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples(n, hz, rate)) }.array()

    /**
     * A 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk with byte rate and block align,
     * then the data chunk.
     */
    private fun wav(rate: Int, channels: Int, pcm: ByteArray) = ByteBuffer.allocate(44 + pcm.size)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
        .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

    /** Feeds [pcm] and holds the writer thread inside its AudioTrack write until the returned latch opens. */
    private fun feedHeld(pcm: ByteArray): CountDownLatch {
        val entered = CountDownLatch(1)
        val latch = CountDownLatch(1)
        // The listener stays registered; once latch opens, later writes pass through it without
        // waiting.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> entered.countDown(); latch.await() }
        dart.call("feedPcm", pcm)
        entered.await()
        return latch
    }

    @Test
    fun startAppliesLaunchThemeAnswersAndCloseFreesPlayer() {
        val background = TypedValue()
        controller.get().theme.resolveAttribute(android.R.attr.windowBackground, background, false)
        assertEquals(R.drawable.launch_background, background.data)
        dart.call("feedPcm", tone(480))
        dart.settle()
        controller.pause().stop().destroy()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, dart.tracks.keys.single().state)
        assertTrue(dart.call("init").notImplemented)
    }

    @Test
    fun initBuildsOneStreamingTrackAndFeedPcmKeepsOrder() {
        // Calling init twice answers true both times.
        assertEquals(listOf(true, true), List(2) { dart.call("init").value })
        val chunks = listOf(tone(480), tone(240, 880), tone(480, 1760))
        // While the writer holds the first chunk, a second track's writer would take the next
        val latch = feedHeld(chunks[0])
        chunks.drop(1).forEach { dart.call("feedPcm", it) }
        latch.countDown()
        dart.settle()
        val track = dart.tracks.keys.single()
        assertEquals(listOf(24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
            listOf(track.sampleRate, track.channelConfiguration, track.audioFormat))
        // Played bytes equal the three chunks joined in feeding order, on a single track.
        assertArrayEquals(chunks.reduce(ByteArray::plus), dart.bytes(0))
    }

    @Test
    fun feedOpusPlaysDecodedFrameAndDropsCorruptPacket() {
        val packet = ByteArray(1275)
        // 480 samples at 24000 Hz make one 20 ms Opus frame.
        val size = OpusEncoder(24000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).encode(samples(480), 0, 480, packet, 0, 1275)
        // Code 3 with no frames is no valid Opus packet, and the next good one is still heard
        assertEquals("null", dart.call("feedOpus", byteArrayOf(3, 0)).toString())
        dart.call("feedOpus", packet.copyOf(size))
        dart.settle()
        // The decoded frame gives 480 samples, or 960 bytes, on the track.
        assertEquals(960, dart.bytes(0).size)
    }

    @Test
    fun interruptDropsQueuedAudioUntilResume() {
        val latch = feedHeld(tone(480))
        dart.call("feedPcm", tone(480, 880))
        dart.call("interrupt")
        assertEquals(false, dart.call("isPlaying").value)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, dart.tracks.keys.single().playState)
        dart.call("feedPcm", tone(480))
        dart.call("resume")
        latch.countDown()
        dart.call("feedPcm", tone(480))
        dart.settle()
        // 1920 bytes are the held chunk, which finishes after resume, plus the chunk fed after
        // resume; the queued 880 Hz chunk and the chunk fed while interrupted never arrive.
        assertEquals(1920, dart.bytes(0).size)
    }

    @Test
    fun replayWavPlaysItsSamplesAtItsOwnFormatUntilStopReplay() {
        val pcm = tone(1600, 660, 16000)
        // Bytes that are not a WAV build no track, so the single track below is the WAV's.
        dart.call("replayWav", "not a wav file".toByteArray())
        dart.call("replayWav", wav(16000, 2, pcm))
        val track = dart.tracks.keys.single()
        // 1600 samples read as stereo form 800 frames at 16000 Hz.
        assertArrayEquals(pcm, dart.bytes(0))
        assertEquals(listOf(16000, 2), listOf(track.sampleRate, track.channelCount))
        dart.call("stopReplay")
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    }

    @Test
    fun setVolumeReachesStreamingAndLaterReplayTracks() {
        dart.call("feedPcm", tone(480))
        dart.call("setVolume", 0.2)
        // The final assertion expects a setVolume call without an argument to leave 0.2 in place.
        dart.call("setVolume")
        dart.call("replayWav", wav(16000, 1, tone(160, 660, 16000)))
        dart.settle()
        // mLeftVolume is read by reflection from the framework track, once for each track.
        assertEquals(listOf(0.2f, 0.2f), dart.tracks.keys.map { ReflectionHelpers.getField<Float>(it, "mLeftVolume") })
    }

    @Test
    fun isPlayingWhileFedAudioIsBeingWritten() {
        assertEquals(false, dart.call("isPlaying").value)
        val latch = feedHeld(tone(480))
        assertEquals(true, dart.call("isPlaying").value)
        latch.countDown()
        dart.settle()
        assertEquals(false, dart.call("isPlaying").value)
    }

    @Test
    fun releaseFreesTrackAndNextFeedBuildsFreshOne() {
        dart.call("feedPcm", tone(480))
        dart.settle()
        dart.call("release")
        assertEquals(false, dart.call("isPlaying").value)
        dart.call("feedPcm", tone(480))
        dart.settle()
        val (first, second) = dart.tracks.keys.toList()
        // The first track is released, and the next feed builds a second track that is playing.
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, AudioTrack.PLAYSTATE_PLAYING), listOf(first.state, second.playState))
    }

    @Test
    fun amplitudeGivesBandLevelsPerChunkUntilCancel() {
        dart.listen()
        // 960 zero bytes are silence; the 3000 Hz tone should fall in band 2, which spans 3000 to
        // 4500 Hz.
        listOf(ByteArray(960), tone(480, 3000)).forEach { dart.call("feedPcm", it); dart.settle() }
        val (silence, loud) = dart.events.map { (it as List<*>).map { level -> level as Double } }
        assertEquals(List(8) { 0.0 }, silence)
        assertEquals(2, loud.indexOf(loud.max()))
        // A tone at about 0.49 of full scale gives a band-2 level near 0.49, well above 0.3.
        assertTrue(loud.all { it in 0.0..1.0 } && loud[2] > 0.3)
        dart.cancel()
        dart.call("feedPcm", tone(480))
        dart.settle()
        // After cancel, the third chunk adds no event.
        assertEquals(2, dart.events.size)
    }

    @Test
    fun errorsAnswerNotImplementedOrAudioErrorAndMissingBytesPlayNothing() {
        assertTrue(dart.call("fly").notImplemented)
        // A feed or replay without bytes answers success with null and builds no track.
        listOf("feedPcm", "feedOpus", "replayWav").forEach { assertEquals("null", dart.call(it).toString()) }
        dart.settle()
        assertTrue(dart.tracks.isEmpty())
        // Makes play throw, which the plug-in reports as an AUDIO_ERROR reply.
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        assertTrue(dart.call("replayWav", wav(16000, 1, tone(160))).error!!.startsWith("AUDIO_ERROR: "))
    }
}
