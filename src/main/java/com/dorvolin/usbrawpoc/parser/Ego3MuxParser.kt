/*
 * Reassembles packets from an unframed byte stream and checks them with CRC32. It routes each one
 * by payload type to a decoder that hands RGB preview bitmaps, H.264 data, PCM audio or IMU floats
 * to the sink. Incoming bytes go into a queue. The parse loop finds the four-byte magic, validates
 * the 64-byte header and waits until the header, metadata and payload have all arrived. It then
 * removes the packet and dispatches it. The queue and the byte and packet counters persist across
 * onBytes calls without locking, and the counters reach the sink at most once per second.
 */
package com.dorvolin.usbrawpoc.parser

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

class Ego3MuxParser(
    private val sink: Ego3MuxSink
) : StreamFrameParser {
    /**
     * Keeps unconsumed bytes between calls, so a packet split across several USB reads is
     * completed when its remaining bytes arrive.
     */
    private val accumulator = Ego3ByteQueue()
    private var bytesReceived = 0L
    private var packetsDecoded = 0L
    private var bytesDiscarded = 0L
    private var lastStatusMillis = 0L

    /**
     * The length is counted before parsing, so the status report includes this chunk even while it
     * is still buffered.
     */
    override fun onBytes(buffer: ByteArray, length: Int) {
        bytesReceived += length
        accumulator.append(buffer, length)
        parseAvailablePackets()
        postStatus()
    }

    private fun parseAvailablePackets() {
        // Each pass either removes bytes from the queue or returns, so the loop always ends.
        while (accumulator.size >= HEADER_LENGTH) {
            val magicIndex = accumulator.indexOf(MAGIC)
            if (magicIndex < 0) {
                // With no magic present, the last three bytes are kept because they may be the
                // start of a magic split across reads; with 100 bytes buffered, 97 are dropped.
                val discard = accumulator.size - MAGIC.size + 1
                accumulator.discard(discard)
                bytesDiscarded += discard
                return
            }
            if (magicIndex > 0) {
                accumulator.discard(magicIndex)
                bytesDiscarded += magicIndex
            }
            // Dropping the leading junk may leave less than a full header, so the loop waits for
            // more input.
            if (accumulator.size < HEADER_LENGTH) return

            val header = parseHeader(accumulator.copyOfRange(0, HEADER_LENGTH))
            if (header == null) {
                // Skipping only the magic, not the whole header, lets a real magic that starts
                // inside these 64 bytes be found on the next pass.
                accumulator.discard(MAGIC.size)
                bytesDiscarded += MAGIC.size
                continue
            }

            // For example, 64 + 16 bytes of metadata + 1000 bytes of payload means 1080 bytes must
            // be buffered. Because parseHeader caps both lengths, the sum cannot overflow Int.
            val totalLength = HEADER_LENGTH + header.metadataLength + header.payloadLength
            if (accumulator.size < totalLength) return
            val packet = accumulator.copyOfRange(0, totalLength)
            // The packet leaves the queue before its CRC is checked, so a corrupt payload costs
            // only this packet and does not force a resync inside it.
            accumulator.discard(totalLength)

            val metadata = packet.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + header.metadataLength)
            val payload = packet.copyOfRange(HEADER_LENGTH + header.metadataLength, totalLength)
            // Only the payload is checked here. The metadata falls under neither this CRC nor the
            // header CRC.
            if (crc32(payload, 0, payload.size) != header.payloadCrc32) {
                sink.onEgo3Error("CRC mismatch stream=0x${header.streamId.toString(16)} frame=${header.frameId}")
                continue
            }

            packetsDecoded += 1
            dispatch(header, metadata, payload)
        }
    }

    /**
     * Returns null when the magic, version, header length, header CRC or either length bound
     * fails; the caller then steps past the magic.
     */
    private fun parseHeader(header: ByteArray): Ego3Header? {
        if (!header.startsWith(MAGIC)) return null
        val version = header[4].toInt() and 0xff
        val headerLength = header[5].toInt() and 0xff
        if (version != VERSION || headerLength != HEADER_LENGTH) return null
        // The last four header bytes hold the CRC32 of the preceding 60 bytes.
        if (crc32(header, 0, 60) != header.readUInt32Le(60)) return null

        // Lengths are read as unsigned 32-bit values and narrowed to Int, so 0x80000000 becomes
        // negative and the range check below rejects it.
        val metadataLength = header.readUInt32Le(52).toInt()
        val payloadLength = header.readUInt32Le(40).toInt()
        if (metadataLength !in 0..MAX_METADATA_BYTES || payloadLength !in 0..MAX_PAYLOAD_BYTES) {
            return null
        }

        return Ego3Header(
            headerType = header[6].toInt() and 0xff,
            flags = header[7].toInt() and 0xff,
            streamId = header.readUInt16Le(8),
            payloadType = header.readUInt16Le(10),
            headerSequence = header.readUInt32Le(12),
            deviceTimestampNs = header.readInt64Le(16),
            frameId = header.readUInt32Le(32),
            chunkIndex = header.readUInt16Le(36),
            chunkCount = header.readUInt16Le(38),
            payloadLength = payloadLength,
            payloadCrc32 = header.readUInt32Le(44),
            metadataLength = metadataLength
        )
    }

    /**
     * Packets with any other payload type are dropped silently, yet they were already counted in
     * packetsDecoded.
     */
    private fun dispatch(header: Ego3Header, metadata: ByteArray, payload: ByteArray) {
        when (header.payloadType) {
            PAYLOAD_RGB565_PREVIEW -> parseRgbPreview(header, metadata, payload)
            PAYLOAD_H264_ANNEXB -> parseH264(header, metadata, payload)
            PAYLOAD_PCM_S16LE -> parseAudio(header, metadata, payload)
            PAYLOAD_IMU_FLOAT32 -> parseImu(header, metadata, payload)
            else -> Unit
        }
    }

    private fun parseH264(header: Ego3Header, metadata: ByteArray, payload: ByteArray) {
        // At least eight metadata bytes are required, though only width (bytes 0..1) and height
        // (2..3) are read here.
        if (metadata.size < 8 || payload.isEmpty()) return
        val width = metadata.readUInt16Le(0)
        val height = metadata.readUInt16Le(2)
        // A zero width or height drops the frame without reporting an error.
        if (width > 0 && height > 0) {
            sink.onH264Frame(header.streamId, payload, width, height, header.frameId, header.deviceTimestampNs)
        }
    }

    private fun parseRgbPreview(header: Ego3Header, metadata: ByteArray, payload: ByteArray) {
        if (metadata.size < 8) return
        val width = metadata.readUInt16Le(0)
        val height = metadata.readUInt16Le(2)
        val pixelCount = width * height
        // The payload needs two bytes per pixel, so a 320x240 preview needs at least 153600 bytes.
        if (width <= 0 || height <= 0 || payload.size < pixelCount * 2) return

        // Expand little-endian RGB565 pixels to opaque ARGB8888.
        val pixels = IntArray(pixelCount)
        var byteOffset = 0
        var pixelIndex = 0
        while (pixelIndex < pixelCount && byteOffset + 1 < payload.size) {
            val pixel = (payload[byteOffset].toInt() and 0xff) or
                ((payload[byteOffset + 1].toInt() and 0xff) shl 8)
            byteOffset += 2
            // Integer scaling spreads the 5-bit and 6-bit channels over 0..255: a red value of 31
            // gives 255 and a green value of 32 gives 129.
            val r = ((pixel shr 11) and 0x1f) * 255 / 31
            val g = ((pixel shr 5) and 0x3f) * 255 / 63
            val b = (pixel and 0x1f) * 255 / 31
            pixels[pixelIndex++] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }

        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        sink.onRgbPreview(header.streamId, bitmap, width, height, header.frameId)
    }

    private fun parseAudio(header: Ego3Header, metadata: ByteArray, payload: ByteArray) {
        if (metadata.size < 8) return
        // The sample rate is in bytes 0..3 and the sample count in bytes 4..5. The count is
        // clipped to what the payload holds, so 480 requested from a 600-byte payload gives 300
        // samples.
        val sampleRate = metadata.readUInt32Le(0).toInt()
        val samplesPerChannel = metadata.readUInt16Le(4)
        val samples = FloatArray(minOf(samplesPerChannel, payload.size / 2))
        var sampleOffset = 0
        for (index in samples.indices) {
            // Dividing by 32768 maps -32768..32767 onto -1.0 up to just under 1.0.
            samples[index] = payload.readInt16Le(sampleOffset) / 32768f
            sampleOffset += 2
        }
        sink.onAudioSamples(header.streamId, samples, sampleRate)
    }

    private fun parseImu(header: Ego3Header, metadata: ByteArray, payload: ByteArray) {
        if (metadata.size < 8 || payload.size < 12) return
        // Each IMU sample carries three float values.
        val sampleCount = minOf(metadata.readUInt16Le(0) * 3, payload.size / 4)
        val samples = FloatArray(sampleCount)
        // Floats are read in sequence from offset 0. The count never exceeds payload.size / 4, so
        // getFloat cannot run past the end.
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        for (index in samples.indices) {
            samples[index] = buffer.getFloat()
        }
        sink.onImuSamples(samples)
    }

    /**
     * Reports at most once per wall-clock second. Since lastStatusMillis starts at 0, the first
     * call reports.
     */
    private fun postStatus() {
        val now = System.currentTimeMillis()
        if (now - lastStatusMillis >= 1_000) {
            lastStatusMillis = now
            sink.onEgo3Status(bytesReceived, packetsDecoded, accumulator.size, bytesDiscarded)
        }
    }

    /**
     * Fields of a validated header. Offsets: stream id at 8, payload type at 10, timestamp at 16,
     * frame id at 32, chunk index and count at 36 and 38, payload length at 40, payload CRC at 44,
     * metadata length at 52.
     */
    private data class Ego3Header(
        val headerType: Int,
        val flags: Int,
        val streamId: Int,
        val payloadType: Int,
        val headerSequence: Long,
        val deviceTimestampNs: Long,
        val frameId: Long,
        val chunkIndex: Int,
        val chunkCount: Int,
        val payloadLength: Int,
        val payloadCrc32: Long,
        val metadataLength: Int
    )

    companion object {
        private val MAGIC = byteArrayOf('E'.code.toByte(), 'G'.code.toByte(), 'O'.code.toByte(), '3'.code.toByte())
        private const val VERSION = 1
        private const val HEADER_LENGTH = 64
        private const val MAX_METADATA_BYTES = 4096
        /**
         * These caps bound the memory used per packet and keep the header, metadata and payload
         * total within Int.
         */
        private const val MAX_PAYLOAD_BYTES = 8 * 1024 * 1024
        private const val PAYLOAD_PCM_S16LE = 0x0201
        private const val PAYLOAD_H264_ANNEXB = 0x0101
        private const val PAYLOAD_RGB565_PREVIEW = 0x8001
        private const val PAYLOAD_IMU_FLOAT32 = 0x0302

        /**
         * A fresh CRC32 object per call means no state carries over between checks.
         */
        private fun crc32(bytes: ByteArray, offset: Int, length: Int): Long {
            val crc = CRC32()
            crc.update(bytes, offset, length)
            return crc.value
        }
    }
}
