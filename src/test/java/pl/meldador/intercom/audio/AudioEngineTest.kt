/*
 * Checks the microphone level reading computed from raw PCM frames.
 */
package pl.meldador.intercom.audio

import android.media.AudioFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioEngineTest {
    /**
     * Samples are written little-endian, low byte first, so 16384 becomes the bytes 0x00, 0x40.
     */
    private fun pcm(vararg samples: Int) = ByteArray(samples.size * 2).also { bytes ->
        samples.forEachIndexed { i, s -> bytes[2 * i] = (s and 0xff).toByte(); bytes[2 * i + 1] = (s shr 8).toByte() }
    }

    @Test
    fun micLevelMeasuresRmsPeakAndClipOfSixteenBitFrames() {
        // ±16384 is half of the 32768 full scale, so RMS and peak are both 0.5 and the peak is
        // 20·log10(0.5) ≈ −6.02 dB.
        val half = micVuReading(AudioFormat.ENCODING_PCM_16BIT, pcm(16384, -16384))!!
        assertEquals(0.5f, half.rmsLevel, 1e-4f)
        assertEquals(0.5f, half.peakLevel, 1e-4f)
        assertEquals(-6.02f, half.peakDb, 0.01f)
        assertFalse(half.clip)
        assertTrue(micVuReading(AudioFormat.ENCODING_PCM_16BIT, pcm(0, -32768))!!.clip)
        // Silence has no logarithm, so the RMS level floors at exactly −60 dB.
        assertEquals(-60f, micVuReading(AudioFormat.ENCODING_PCM_16BIT, pcm(0, 0))!!.rmsDb, 0f)
        // Only 16-bit PCM is read; float frames give null.
        assertNull(micVuReading(AudioFormat.ENCODING_PCM_FLOAT, pcm(1, 2)))
    }
}
