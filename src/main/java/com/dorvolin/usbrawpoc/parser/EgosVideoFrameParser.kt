/*
 * Extracts RGB565 video frames from a raw byte stream framed by 32-byte headers, validates each
 * header and payload with CRC32, and hands each frame to the sink as an ARGB bitmap. Bytes
 * accumulate in a builder. The parse loop resyncs on the four-byte magic, waits for the full
 * frame, removes it, and decodes the payload only when the stream type is video. Status reports go
 * to the sink at most once per second and stop after the first decoded frame.
 */
package com.dorvolin.usbrawpoc.parser

import android.graphics.Bitmap
import java.util.zip.CRC32

class EgosVideoFrameParser(
    private val sink: VideoFrameSink
) : StreamFrameParser {
    private val accumulator = ByteArrayBuilder()
    private var bytesReceived = 0L
    private var bytesDiscarded = 0L
    private var lastStatusMillis = 0L
    private var framesDecoded = 0L

    override fun onBytes(buffer: ByteArray, length: Int) {
        bytesReceived += length
        accumulator.append(buffer, length)
        parseAvailableFrames()
        postSearchingStatus()
    }

    private fun parseAvailableFrames() {
        while (accumulator.size >= HEADER_LENGTH) {
            val magicIndex = accumulator.indexOf(MAGIC)
            if (magicIndex < 0) {
                // Keeps the last three bytes because they could be a magic split across two reads.
                val discard = accumulator.size - MAGIC.size + 1
                accumulator.discard(discard)
                bytesDiscarded += discard
                return
            }
            if (magicIndex > 0) {
                accumulator.discard(magicIndex)
                bytesDiscarded += magicIndex
            }
            if (accumulator.size < HEADER_LENGTH) return

            val header = accumulator.copyOfRange(0, HEADER_LENGTH)
            val version = header[4].toInt() and 0xff
            val headerLength = header[5].toInt() and 0xff
            val streamType = header[6].toInt() and 0xff
            // Header layout: version at byte 4, header length at 5, stream type at 6, payload
            // length at 20, payload CRC at 24 and header CRC at 28.
            val payloadLength = header.readUInt32Le(20)
            val payloadCrc32 = header.readUInt32Le(24)
            val headerCrc32 = header.readUInt32Le(28)

            // Oversize lengths are rejected before frameLength is computed, which keeps it within
            // Int. A failure skips only the magic, so the search resumes just after it.
            if (version != VERSION || headerLength != HEADER_LENGTH || payloadLength > MAX_PAYLOAD_BYTES) {
                accumulator.discard(MAGIC.size)
                bytesDiscarded += MAGIC.size
                continue
            }

            // The CRC covers bytes 0..27, everything before the stored header CRC.
            if (crc32(header, 0, 28) != headerCrc32) {
                accumulator.discard(MAGIC.size)
                bytesDiscarded += MAGIC.size
                continue
            }

            val frameLength = HEADER_LENGTH + payloadLength.toInt()
            if (accumulator.size < frameLength) return

            // The frame leaves the buffer before its payload CRC is checked, so a bad payload
            // costs one frame and does not force a resync.
            val payload = accumulator.copyOfRange(HEADER_LENGTH, frameLength)
            accumulator.discard(frameLength)

            if (crc32(payload, 0, payload.size) != payloadCrc32) {
                sink.onVideoFrameError("Dropped frame: payload CRC mismatch")
                continue
            }

            // Frames of any other stream type are consumed and dropped without an error.
            if (streamType == STREAM_TYPE_VIDEO) {
                parseVideoPayload(payload)
            }
        }
    }

    private fun parseVideoPayload(payload: ByteArray) {
        // The payload carries its own 16-byte header: the magic, then width at 4, height at 6 and
        // a microsecond timestamp at 8.
        if (payload.size < VIDEO_PAYLOAD_HEADER_LENGTH || !payload.startsWith(VIDEO_MAGIC)) {
            sink.onVideoFrameError("Dropped frame: unsupported video payload")
            return
        }

        val width = payload.readUInt16Le(4)
        val height = payload.readUInt16Le(6)
        val timestampUs = payload.readUInt32Le(8)
        val expectedBytes = width * height * 2
        // For example, 640x480 needs 614400 pixel bytes after the 16-byte header. The check
        // expectedBytes <= 0 rejects a width * height * 2 product that wraps to zero or below.
        if (width <= 0 || height <= 0 || expectedBytes <= 0 || payload.size - VIDEO_PAYLOAD_HEADER_LENGTH < expectedBytes) {
            sink.onVideoFrameError("Dropped frame: invalid RGB565 dimensions")
            return
        }

        // Expand little-endian RGB565 pixels to opaque ARGB8888.
        val pixels = IntArray(width * height)
        var byteOffset = VIDEO_PAYLOAD_HEADER_LENGTH
        var pixelOffset = 0
        while (pixelOffset < pixels.size && byteOffset + 1 < payload.size) {
            val rgb565 = (payload[byteOffset].toInt() and 0xff) or
                ((payload[byteOffset + 1].toInt() and 0xff) shl 8)
            byteOffset += 2
            // Integer scaling maps each channel onto 0..255, so a blue value of 16 becomes 131.
            val r = ((rgb565 shr 11) and 0x1f) * 255 / 31
            val g = ((rgb565 shr 5) and 0x3f) * 255 / 63
            val b = (rgb565 and 0x1f) * 255 / 31
            pixels[pixelOffset] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            pixelOffset += 1
        }

        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // Only frames handed to the sink are counted. Once this count is nonzero,
        // postSearchingStatus sends no more reports.
        framesDecoded += 1
        sink.onVideoFrame(bitmap, width, height, timestampUs)
    }

    private fun postSearchingStatus() {
        // Status reports stop after the first decoded frame, so they only describe the search for
        // sync.
        if (framesDecoded > 0) return
        val now = System.currentTimeMillis()
        if (now - lastStatusMillis >= 1_000) {
            lastStatusMillis = now
            sink.onVideoParserStatus(bytesReceived, accumulator.size, bytesDiscarded)
        }
    }

    companion object {
        private const val VERSION = 1
        private const val HEADER_LENGTH = 32
        private const val STREAM_TYPE_VIDEO = 1
        private const val MAX_PAYLOAD_BYTES = 8 * 1024 * 1024
        private const val VIDEO_PAYLOAD_HEADER_LENGTH = 16

        private val MAGIC = byteArrayOf('E'.code.toByte(), 'G'.code.toByte(), 'O'.code.toByte(), 'S'.code.toByte())
        private val VIDEO_MAGIC = byteArrayOf('R'.code.toByte(), 'G'.code.toByte(), 'B'.code.toByte(), '5'.code.toByte())

        private fun crc32(bytes: ByteArray, offset: Int, length: Int): Long {
            val crc = CRC32()
            crc.update(bytes, offset, length)
            return crc.value
        }
    }
}
