/*
 * Converts 16-bit PCM samples to G.711 mu-law bytes for voice talk, one byte per sample.
 */
package com.example.hik_video

import kotlin.math.abs

/** ITU-T G.711 mu-law, the encoding that voice talk sends to the camera. */
object G711 {
    private const val BIAS = 0x84
    private const val CLIP = 32635

    /** Encodes count samples of pcm from offset into ulaw from index 0, one byte each. */
    fun linear2ulaw(pcm: ShortArray, offset: Int, ulaw: ByteArray, count: Int) {
        for (i in 0 until count) {
            val sample = pcm[offset + i].toInt()
            // Clipping keeps the magnitude at most 32767, so the exponent stays within 0..7. For
            // example, 1000 gives 1132, exponent 3 and mantissa 1, so 0x31 xor 0xFF = 0xCE, and
            // -1000 gives 0x4E.
            val magnitude = minOf(abs(sample), CLIP) + BIAS
            val exponent = 31 - Integer.numberOfLeadingZeros(magnitude) - 7
            val mantissa = (magnitude shr (exponent + 3)) and 0x0F
            val sign = if (sample < 0) 0x7F else 0xFF
            ulaw[i] = (((exponent shl 4) or mantissa) xor sign).toByte()
        }
    }
}
