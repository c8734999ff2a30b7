package com.dorvolin.usbrawpoc.parser

import java.util.zip.CRC32

/**
 * One OST packet. [raw] is the whole packet, magic to CRC; [camera] and [audio] are null where the
 * type differs or the extension is too short.
 */
internal class OstPacket(
    val type: Int,
    val fragmented: Boolean,
    val keyFrame: Boolean,
    val streamId: Int,
    val sequence: Long,
    val timestampUs: Long,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val camera: CameraExtension?,
    val audio: AudioExtension?,
    val payload: ByteArray,
    val raw: ByteArray,
)

/**
 * Finds OST packets in the valid bytes of cam1 payloads. All fields are little-endian:
 *
 * | offset | size | field |
 * |---|---|---|
 * | 0 | 4 | magic `OST1` |
 * | 4 | 1 | type: 1 camera (H.264), 2 audio (PCM); other types are passed on as they are |
 * | 5 | 1 | flags: bit 0 fragmented, bit 1 key frame |
 * | 6 | 2 | stream id |
 * | 8 | 4 | sequence (u32) |
 * | 12 | 8 | timestamp, µs |
 * | 20 | 2 | fragment index |
 * | 22 | 2 | fragment count |
 * | 24 | 2 | extension length E (at most 4096) |
 * | 26 | 2 | reserved |
 * | 28 | 4 | payload length P (at most 8 MiB) |
 * | 32 | E | extension |
 * | 32+E | P | payload |
 * | 32+E+P | 4 | CRC32 of every byte before it |
 *
 * Camera extension (type 1, E ≥ 16): u8 camera id, u8 frame type, u8 has SPS/PPS, u8 reserved,
 * u32 frame sequence, u16 width, u16 height, u32 frame size. Audio extension (type 2, E ≥ 12):
 * u8 mic mask, u8 format, u8 channels, u8 bits, u32 sample rate, u32 sample count.
 *
 * Bytes before a magic are skipped and a packet cut by the end of a feed waits for the next one.
 * A length over its limit or a CRC mismatch is counted in [errorCount], reported through
 * [onError], and the search goes on after that magic.
 */
internal class OstStreamParser(
    private val onPacket: (OstPacket) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val accumulator = ByteArrayBuilder()

    var packetCount = 0L
        private set
    var errorCount = 0L
        private set

    fun feed(bytes: ByteArray, offset: Int, length: Int) {
        accumulator.append(bytes, length, offset)
        while (accumulator.size >= HEADER_LENGTH) {
            val magicIndex = accumulator.indexOf(MAGIC)
            if (magicIndex < 0) {
                // Keeps the last three bytes in case a magic is split across feeds.
                accumulator.discard(accumulator.size - MAGIC.size + 1)
                return
            }
            if (magicIndex > 0) accumulator.discard(magicIndex)
            if (accumulator.size < HEADER_LENGTH) return

            val header = accumulator.copyOfRange(0, HEADER_LENGTH)
            val extensionLength = header.readUInt16Le(24)
            val payloadLength = header.readUInt32Le(28)
            if (extensionLength > MAX_EXTENSION_BYTES || payloadLength > MAX_PAYLOAD_BYTES) {
                reject("OST length over limit: extension=$extensionLength payload=$payloadLength")
                continue
            }
            val crcOffset = HEADER_LENGTH + extensionLength + payloadLength.toInt()
            if (accumulator.size < crcOffset + 4) return
            val raw = accumulator.copyOfRange(0, crcOffset + 4)
            val crc = CRC32().apply { update(raw, 0, crcOffset) }.value
            if (crc != raw.readUInt32Le(crcOffset)) {
                reject("OST CRC mismatch: sequence=${raw.readUInt32Le(8)}")
                continue
            }
            accumulator.discard(raw.size)
            packetCount++
            onPacket(parsePacket(raw, extensionLength, crcOffset))
        }
    }

    private fun reject(message: String) {
        accumulator.discard(MAGIC.size)
        errorCount++
        onError(message)
    }

    private fun parsePacket(raw: ByteArray, extensionLength: Int, crcOffset: Int): OstPacket {
        val type = raw[4].toInt() and 0xff
        val flags = raw[5].toInt() and 0xff
        val ext = HEADER_LENGTH
        val camera = if (type == TYPE_CAMERA && extensionLength >= 16) {
            CameraExtension(
                cameraId = raw[ext].toInt() and 0xff,
                frameType = raw[ext + 1].toInt() and 0xff,
                hasSpsPps = raw[ext + 2].toInt() != 0,
                frameSequence = raw.readUInt32Le(ext + 4),
                width = raw.readUInt16Le(ext + 8),
                height = raw.readUInt16Le(ext + 10),
                frameSize = raw.readUInt32Le(ext + 12),
            )
        } else {
            null
        }
        val audio = if (type == TYPE_AUDIO && extensionLength >= 12) {
            AudioExtension(
                micMask = raw[ext].toInt() and 0xff,
                format = raw[ext + 1].toInt() and 0xff,
                channels = raw[ext + 2].toInt() and 0xff,
                bits = raw[ext + 3].toInt() and 0xff,
                sampleRate = raw.readUInt32Le(ext + 4).toInt(),
                sampleCount = raw.readUInt32Le(ext + 8).toInt(),
            )
        } else {
            null
        }
        return OstPacket(
            type = type,
            fragmented = (flags and 0x01) != 0,
            keyFrame = (flags and 0x02) != 0,
            streamId = raw.readUInt16Le(6),
            sequence = raw.readUInt32Le(8),
            timestampUs = raw.readInt64Le(12),
            fragmentIndex = raw.readUInt16Le(20),
            fragmentCount = raw.readUInt16Le(22),
            camera = camera,
            audio = audio,
            payload = raw.copyOfRange(HEADER_LENGTH + extensionLength, crcOffset),
            raw = raw,
        )
    }

    companion object {
        private val MAGIC = byteArrayOf('O'.code.toByte(), 'S'.code.toByte(), 'T'.code.toByte(), '1'.code.toByte())
        private const val HEADER_LENGTH = 32
        private const val MAX_EXTENSION_BYTES = 4096
        private const val MAX_PAYLOAD_BYTES = 8L * 1024 * 1024
        const val TYPE_CAMERA = 1
        const val TYPE_AUDIO = 2
    }
}

/**
 * Drops repeated OST sequences and counts the ones skipped.
 */
internal class OstSequenceDeduper {
    private var highest = -1L

    var duplicatePackets = 0L
        private set
    var lostPackets = 0L
        private set

    /** False for a sequence at or below the highest taken so far. */
    fun accept(sequence: Long): Boolean {
        if (highest >= 0L && sequence <= highest) {
            duplicatePackets++
            return false
        }
        if (highest >= 0L && sequence > highest + 1) lostPackets += sequence - highest - 1
        highest = sequence
        return true
    }
}

/**
 * Signed 16-bit little-endian samples divided by 32768; a trailing odd byte is left out.
 */
internal fun pcm16ToFloat(pcm: ByteArray): FloatArray = FloatArray(pcm.size / 2) { pcm.readInt16Le(it * 2) / 32768f }
