/*
 * Turns named cues into short mono 16-bit PCM clips and plays each once through its own static
 * AudioTrack. recipe maps an id to timed notes, render mixes them into a buffer, scales the mix
 * down only when it exceeds full scale, then applies volume. play renders and plays on a fresh
 * thread for every call, so cues can overlap.
 */
package com.tortelio.shell

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesized cue sounds, rendered to PCM and played via AudioTrack
 * (no asset files).
 */
object Sounds {
    private const val RATE = 44100

    /**
     * Frequency glides linearly from f0 to f1 over durMs, beginning startMs into the clip; square
     * swaps the sine for a ±0.7 square wave.
     */
    private data class Note(
        val f0: Double, val f1: Double, val startMs: Int, val durMs: Int,
        val gain: Double, val square: Boolean = false
    )

    /**
     * Any id without a case, including "ding", gets the two-note default.
     */
    private fun recipe(id: String): List<Note> = when (id) {
        "chime"  -> listOf(Note(659.0, 659.0, 0, 480, 0.45), Note(784.0, 784.0,  130, 480, 0.45), Note(988.0, 988.0,  260, 520, 0.45))
        "bell"   -> listOf(Note(1568.0, 1568.0, 0, 1100, 0.4), Note(2350.0,2350.0, 0,  800,  0.18), Note(3136.0, 3136.0, 0, 600, 0.1))
        "arcade" -> listOf(Note(523.0, 523.0, 0, 95, 0.5, true), Note(659.0,659.0, 70,95,0.5,true), Note(784.0,784.0,140,95,0.5,true), Note(1047.0,1047.0,210,120,0.5,true))
        "alert"  -> listOf(Note(1200.0, 1200.0, 0, 100, 0.6, true), Note(1200.0,1200.0, 180,100,0.6,true), Note(1200.0,1200.0, 360,100,0.6,true))
        "siren"  -> listOf(Note(600.0, 1400.0, 0, 350, 0.55), Note(1400.0, 600.0, 360, 350, 0.55))
        "knock"  -> listOf(Note(180.0, 90.0, 0, 160, 0.85), Note(180.0, 90.0, 160, 160, 0.85))
        else     -> listOf(Note(880.0, 880.0, 0, 280, 0.55), Note(1320.0, 1320.0, 150, 300, 0.55))
    }

    private fun render(id: String, volume: Double): ShortArray {
        val notes = recipe(id)
        // Adds 60 ms of silence after the latest note end; for chime, max(480, 610, 780) + 60 =
        // 840 ms, so n = 37044 samples.
        val totalMs = notes.maxOf { it.startMs + it.durMs } + 60

        val n = totalMs * RATE / 1000
        val buf = DoubleArray(n)

        for (note in notes) {
            val start = note.startMs * RATE / 1000
            val len = note.durMs * RATE / 1000
            // Phase is accumulated per sample, so a gliding frequency, as in siren or knock,
            // changes pitch without jumps in the waveform.
            var phase = 0.0
            for (i in 0 until len) {
                val idx = start + i
                if (idx >= n) break
                val t = i.toDouble() / len
                val freq = note.f0 + (note.f1 - note.f0) * t
                phase += 2 * PI * freq / RATE
                val raw = if (note.square) (if (sin(phase) >= 0) 0.7 else -0.7) else sin(phase)
                // Ramps up linearly over the first 2% of the note, while the decay falls to about
                // 4% (e^-3.2) by its end.
                val attack = if (t < 0.02) t / 0.02 else 1.0
                val env = exp(-3.2 * t) * attack
                buf[idx] += raw * env * note.gain
            }
        }

        val out = ShortArray(n)
        var peak = 0.0
        for (v in buf) peak = maxOf(peak, abs(v))
        // Overlapping notes can sum past 1.0; only then is the mix divided by its peak, and
        // quieter mixes are never boosted.
        val norm = if (peak > 1.0) 1.0 / peak else 1.0
        val vol = volume.coerceIn(0.0, 1.0)
        for (i in 0 until n) {
            val s = buf[i] * norm * vol
            // The 0.9 factor caps samples near 29490.
            out[i] = (s * Short.MAX_VALUE * 0.9).toInt().toShort()
        }
        return out
    }

    /** Play a cue once. Runs on a background thread; safe to call from the UI thread. */
    @Synchronized
    fun play(id: String, volume: Double = 1.0) {
        // The lock covers only starting the thread; rendering and playback run unlocked.
        Thread {
            var track: AudioTrack? = null
            try {
                val pcm = render(id, volume)
                // Two bytes per 16-bit sample.
                val bytes = pcm.size * 2
                val minBuf = AudioTrack.getMinBufferSize(
                    RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
                )
                // A static track must hold the whole clip, so the buffer is the clip size or the
                // minimum, 4096 if that query fails, whichever is larger.
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(bytes, if (minBuf > 0) minBuf else 4096))
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(pcm, 0, pcm.size)
                // The thread then sleeps for the clip length plus 150 ms so the stop and release
                // in finally come after playback ends.
                track.play()
                // let it finish then release
                Thread.sleep((pcm.size * 1000L / RATE) + 150L)
            } catch (e: Exception) {
                // swallow audio errors
            } finally {
                try { track?.stop() } catch (e: Exception) {}
                try { track?.release() } catch (e: Exception) {}
            }
        }.start()
    }

    fun ids() = listOf("ding", "chime", "bell", "alert", "siren", "arcade", "knock")
}
