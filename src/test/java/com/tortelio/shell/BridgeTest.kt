/*
 * Checks the Bridge object the page sees as window.Android, on an activity that TillHost launches
 * against a local ShopServer in "standard" mode. PlayedTrack replaces AudioTrack's native short
 * write and its play, so each play records how many samples its track received before it, which
 * lets the alert test compare cue lengths without a sound device. The report test connects a
 * presentation display before asking, so both display ids appear. The server is closed after every
 * test.
 */
package com.tortelio.shell

import android.media.AudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import shopserver.ShopServer

/** Records the samples that reach the audio device and each play. */
@Implements(AudioTrack::class)
class PlayedTrack : ShadowAudioTrack() {
    /**
     * Kept per shadow, so per AudioTrack instance, and summed over every write made before play().
     */
    private var samples = 0

    /**
     * Answers for the native PCM write: it counts the samples and returns size, so the caller sees
     * every sample as written.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        samples += size
        return size
    }

    @Implementation
    override fun play() {
        super.play()
        // Records this track's running count at the moment play() runs.
        played.add(samples)
    }

    /**
     * One list shared by all tracks and threads, hence synchronized; nothing here clears it, so a
     * test clears it before playing.
     */
    companion object { val played = java.util.Collections.synchronizedList(mutableListOf<Int>()) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedTrack::class])
class BridgeTest {
    private val server = ShopServer("standard")

    @After fun stop() = server.close()

    @Test fun appVersionReportsTheInstalledVersion() {
        assertEquals("1.0 (code 1)", TillHost.android(TillHost.launch(server.url())).appVersion())
    }

    @Test fun alertCuesPlayThroughAudioTrackAndUnknownIdsUseTheDefault() {
        val android = TillHost.android(TillHost.launch(server.url()))
        assertEquals("ding,chime,bell,alert,siren,arcade,knock", android.alertSounds())
        // Cleared after launch, so that only the two cues below are counted.
        PlayedTrack.played.clear()
        android.playAlert("chime", 80)
        android.playAlert("no-such-cue", 150)
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s until two plays arrive; on timeout the assertion below
        // fails on what did arrive. 840 ms × 44.1 = 37044 and 510 ms × 44.1 = 22491, compared as a
        // set so play order does not matter.
        while (PlayedTrack.played.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // chime: 260 + 520 + 60 ms; the default cue: 150 + 300 + 60 ms, at 44100 samples a second.
        assertEquals(setOf(37044, 22491), PlayedTrack.played.toSet())
    }

    @Test fun systemReportHasItsSectionsAndTheDisplays() {
        val app = TillHost.launch(server.url())
        // Connected after launch and before the report, so DISPLAYS lists the default display 0
        // and this id.
        val id = TillHost.connectDisplay(presentation = true)
        val report = TillHost.android(app).systemReport()
        for (section in listOf("APP BUILD", "DEVICE", "PRINTER", "DISPLAYS", "ANY PRINTER-RELATED PACKAGES + SERVICES",
                "PRINTER SERVICE ACTIONS (resolvable?)", "PRINTER PACKAGE PRESENCE")) {
            assertTrue(section, "=== $section ===" in report)
        }
        assertTrue("version: 1.0 (code 1)" in report)
        // Both lines hold only once the printer bind posted during launch has run in launch's
        // settle.
        assertTrue("SUNMI SDK connected: true\nbind result: connected ✅" in report)
        assertTrue("[0] " in report && "[$id] " in report)
        assertTrue("com.sunmi.printerservice -> not found" in report)
    }
}
