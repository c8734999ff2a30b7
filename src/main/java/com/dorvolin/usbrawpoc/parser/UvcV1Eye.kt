package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_PAYLOAD_BYTES

/**
 * The eyes of a V1 cam0 payload (the [UVC_PAYLOAD_BYTES] after the UVC header), little-endian,
 * offsets from the payload's start:
 *
 * | offset | size | field |
 * |---|---|---|
 * | 0x0000 | 4 | frame index (the IMU code reads it as the host sequence) |
 * | 0x0004 | 8 | camera timestamp, µs (the IMU code reads it as the frame timestamp) |
 * | 0x0010 | 200 000 | left eye: 400 rows of [EYE_ROW_BYTES] (400 pixels of packed RAW10, four pixels in five bytes) |
 * | 0x0010 + 200 000 | 200 000 | right eye, the same |
 * | 0x071494 (or the legacy 0x071498) | 4 × 0x1A | IMU block, parsed by [LatticeUvcStreamProcessor] |
 */
internal object UvcV1Eye {
    const val EYE_ROW_BYTES = 500
    const val EYE_ROWS = 400
    private const val EYE_BYTES = EYE_ROW_BYTES * EYE_ROWS
    private const val LEFT_OFFSET = 0x0010
    private const val RIGHT_OFFSET = LEFT_OFFSET + EYE_BYTES

    data class Header(val frameIndex: Long, val cameraTimestampUs: Long)

    /** The generated equals compares the eyes by array identity. */
    data class EyePair(val header: Header, val leftRaw10: ByteArray, val rightRaw10: ByteArray)

    fun parseFrame(frame: ByteArray, frameOffset: Int, frameLength: Int): EyePair? {
        if (frameLength != UVC_PAYLOAD_BYTES || frameOffset < 0 || frameOffset + frameLength > frame.size) {
            return null
        }
        val header = Header(
            frameIndex = frame.readUInt32Le(frameOffset),
            cameraTimestampUs = frame.readInt64Le(frameOffset + 4),
        )
        val left = frameOffset + LEFT_OFFSET
        val right = frameOffset + RIGHT_OFFSET
        return EyePair(header, frame.copyOfRange(left, left + EYE_BYTES), frame.copyOfRange(right, right + EYE_BYTES))
    }

    /** False where every byte is the same, as from a dark or unplugged sensor. */
    fun hasSignal(packedRaw10: ByteArray): Boolean = packedRaw10.any { it != packedRaw10[0] }
}
