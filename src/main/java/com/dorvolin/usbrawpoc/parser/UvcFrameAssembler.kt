package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_ON_WIRE_BYTES
import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_PAYLOAD_BYTES

/**
 * Cuts a bulk stream into fixed-size UVC frames of [UVC_ON_WIRE_BYTES]: a 2-byte payload header
 * (byte 0 is the header length, 2; byte 1 is bmHeaderInfo with bit 7, end of header, set), then
 * [UVC_PAYLOAD_BYTES] of payload. Bytes are kept across calls; where a frame should start and the
 * two bytes are no such header, the search moves on one byte at a time.
 *
 * [onFrame] gets the assembler's own buffer, the payload offset and [UVC_PAYLOAD_BYTES]; the
 * buffer is reused for the next frame once the callback returns.
 */
internal class UvcFrameAssembler(private val onFrame: (ByteArray, Int, Int) -> Unit) {
    private val frame = ByteArray(UVC_ON_WIRE_BYTES)
    private var filled = 0

    fun feed(buffer: ByteArray, length: Int) {
        var position = 0
        while (position < length) {
            if (filled < HEADER_LENGTH) {
                frame[filled++] = buffer[position++]
                if (filled == HEADER_LENGTH && !isHeader()) {
                    frame[0] = frame[1]
                    filled = 1
                }
                continue
            }
            val count = minOf(length - position, UVC_ON_WIRE_BYTES - filled)
            buffer.copyInto(frame, filled, position, position + count)
            position += count
            filled += count
            if (filled == UVC_ON_WIRE_BYTES) {
                filled = 0
                onFrame(frame, HEADER_LENGTH, UVC_PAYLOAD_BYTES)
            }
        }
    }

    private fun isHeader(): Boolean = frame[0].toInt() == HEADER_LENGTH && (frame[1].toInt() and 0x80) != 0

    private companion object {
        private const val HEADER_LENGTH = 2
    }
}

/**
 * A cam1 payload is OST data from its start, then padding; its last four bytes hold, as a
 * little-endian u32, how many bytes from the start are OST data. Returns that count, or 0 where
 * it is 0 or larger than `frameLength - 4`.
 */
internal fun uvcValidPayloadLength(frame: ByteArray, frameOffset: Int, frameLength: Int): Int {
    val count = frame.readUInt32Le(frameOffset + frameLength - 4)
    return if (count in 1..(frameLength - 4).toLong()) count.toInt() else 0
}
