/*
 * Builds little-endian wire bytes for the parser tests, and provides two sinks that record what
 * the processor delivers. ost assembles an OST1 packet from the pieces that cameraExt, audioExt
 * and pcm build, ending with a CRC32. cam1Stream wraps packet bytes into fixed-size UVC frames,
 * and cam0Frame builds one cam0 frame with an eye pattern and IMU slots. feedInChunks replays
 * bytes in pieces. Each recording sink appends every call it receives, so a test can compare the
 * writer's view with the sink's.
 */
package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_ON_WIRE_BYTES
import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_PAYLOAD_BYTES
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Builds cam0 and cam1 wire bytes as the device sends them. */
object LatticeFixtures {
    /**
     * Every builder depends on this byte order; array() returns the whole backing array, unwritten
     * bytes as zeros.
     */
    fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * A 32-byte header: magic at 0, type 4, flags 5, stream 6, sequence 8 (cut to 32 bits),
     * timestamp 12, fragment index 20, fragment count 22, extension length 24, zero 26, payload
     * length 28. Extension, payload and a 4-byte CRC follow, hence 36 plus both sizes.
     */
    fun ost(type: Int, flags: Int, sequence: Long, timestampUs: Long, extension: ByteArray, payload: ByteArray,
            streamId: Int = 0, fragmentIndex: Int = 0, fragmentCount: Int = 1): ByteArray {
        val b = le(36 + extension.size + payload.size)
        b.put("OST1".toByteArray()).put(type.toByte()).put(flags.toByte()).putShort(streamId.toShort())
            .putInt(sequence.toInt()).putLong(timestampUs).putShort(fragmentIndex.toShort())
            .putShort(fragmentCount.toShort()).putShort(extension.size.toShort()).putShort(0)
            .putInt(payload.size).put(extension).put(payload)
        // position() is the end of the payload, so the CRC covers every byte before it.
        val crc = CRC32().apply { update(b.array(), 0, b.position()) }.value
        return b.putInt(crc.toInt()).array()
    }

    /**
     * 16 bytes: camera id at 0, SPS flag at 2, frame sequence at 4, shorts 1072 and 1280 at 8 and
     * 10, frame size at 12.
     */
    fun cameraExt(cameraId: Int, frameSequence: Int, frameSize: Int, sps: Boolean = false): ByteArray =
        le(16).put(cameraId.toByte()).put(0).put(if (sps) 1 else 0).put(0).putInt(frameSequence)
            .putShort(1072).putShort(1280).putInt(frameSize).array()

    /**
     * 12 bytes: mic mask, 1, channels and bits at 0 to 3, sample rate 16000 at 4, sample count at
     * 8.
     */
    fun audioExt(micMask: Int, channels: Int, sampleCount: Int, bits: Int = 16): ByteArray =
        le(12).put(micMask.toByte()).put(1).put(channels.toByte()).put(bits.toByte()).putInt(16000)
            .putInt(sampleCount).array()

    /**
     * Each value is cut to 16 bits, so values beyond the Short range wrap.
     */
    fun pcm(vararg samples: Int): ByteArray = le(samples.size * 2).apply { samples.forEach { putShort(it.toShort()) } }.array()

    /** UVC frames carrying [ost] in pieces of at most [perFrame] bytes, each ending with its valid length. */
    fun cam1Stream(ost: ByteArray, perFrame: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // The final piece may be shorter than perFrame; empty input yields no frames.
        for (start in ost.indices step perFrame) {
            val piece = ost.copyOfRange(start, minOf(ost.size, start + perFrame))
            // Each frame starts with bytes 2 and 0x8C and carries its piece from offset 2, with
            // zeros up to the length field in the last 4 bytes.
            val frame = le(UVC_ON_WIRE_BYTES).put(2).put(0x8C.toByte()).put(piece)
            frame.putInt(UVC_ON_WIRE_BYTES - 4, piece.size)
            out.write(frame.array())
        }
        return out.toByteArray()
    }

    /** One cam0 UVC frame; [imuOffset] null leaves the IMU block out, [bridge] swaps each 4-byte word. */
    fun cam0Frame(frameIndex: Int, timestampUs: Long, leftFill: Boolean, imuOffset: Int?, bridge: Boolean, slots: Int = 4): ByteArray {
        // The frame index int at 0 and the timestamp long at 4 form the header that
        // UvcV1Eye.Header reads back.
        val payload = le(UVC_PAYLOAD_BYTES).putInt(frameIndex).putLong(timestampUs)
        // Left eye bytes start at 0x10 and follow i % 251; the tests read byte 0 as 0 and byte 250
        // as 250.
        if (leftFill) for (i in 0 until UvcV1Eye.EYE_ROW_BYTES * UvcV1Eye.EYE_ROWS) payload.put(0x10 + i, (i % 251).toByte())
        if (imuOffset != null) {
            for (slot in 0 until slots) {
                // Slots sit 0x1A bytes apart from imuOffset on.
                val at = imuOffset + slot * 0x1A
                payload.put(at, 0xEE.toByte()).put(at + 1, 0xFF.toByte())
                // Only the slot timestamp is big-endian, so the order switches back at once; slot
                // n gets 5_000 + n.
                payload.order(ByteOrder.BIG_ENDIAN).putLong(at + 2, 5_000L + slot).order(ByteOrder.LITTLE_ENDIAN)
                // Shorts 8192 at +10, 1000 at +16 and 1 at +22; the cam0 test expects the first
                // two as 1f and 1000 * 0.030517578f.
                payload.putShort(at + 10, 8192).putShort(at + 16, 1000).putShort(at + 22, 1)
            }
        }
        val bytes = payload.array()
        val wire = ByteArray(UVC_ON_WIRE_BYTES)
        wire[0] = 2
        // cam0 frames use 0x80 as the second header byte, while cam1Stream uses 0x8C.
        wire[1] = 0x80.toByte()
        // i xor 3 reverses bytes inside each 4-byte word (0↔3, 1↔2), so with bridge set the
        // processor has to undo the swap.
        for (i in bytes.indices) wire[2 + i] = bytes[if (bridge) i xor 3 else i]
        return wire
    }

    /**
     * Each call gets a fresh copy, and the last piece may be shorter than chunk.
     */
    fun feedInChunks(bytes: ByteArray, chunk: Int, feed: (ByteArray, Int) -> Unit) {
        for (start in bytes.indices step chunk) {
            val piece = bytes.copyOfRange(start, minOf(bytes.size, start + chunk))
            feed(piece, piece.size)
        }
    }
}

/** Records what the processor hands to its sink. */
class RecordingStreamSink : LatticeStreamSink {
    val imu = mutableListOf<LatticeImuSample>()
    val eyes = mutableListOf<LatticeEyeFrame>()
    /**
     * Only camera id, frame sequence and IDR flag are kept; payload and sizes are dropped.
     */
    val units = mutableListOf<Triple<Int, Long, Boolean>>()
    val pcm = mutableListOf<Pair<Int, FloatArray>>()
    val errors = mutableListOf<String>()
    /**
     * Holds the last stats received, null until onStreamStats is called.
     */
    var stats: LatticeStreamStats? = null

    override fun onImuSamples(samples: List<LatticeImuSample>) { imu += samples }
    override fun onEyeFrames(frames: List<LatticeEyeFrame>) { eyes += frames }
    override fun onH264AccessUnit(cameraId: Int, payload: ByteArray, frameWidth: Int, frameHeight: Int,
                                  frameSequence: Long, timestampUs: Long, isIdr: Boolean) {
        units += Triple(cameraId, frameSequence, isIdr)
    }
    override fun onPcmSamples(streamId: Int, samples: FloatArray, sampleRate: Int) { pcm += streamId to samples }
    override fun onStreamStats(stats: LatticeStreamStats) { this.stats = stats }
    override fun onStreamError(message: String) { errors += message }
}

/** Records what the processor hands to its writer. */
class RecordingSessionSink : LatticeSessionSink {
    val ostPackets = mutableListOf<ByteArray>()
    val units = mutableListOf<Triple<Int, Long, Boolean>>()
    val pcm = mutableListOf<ByteArray>()
    val imu = mutableListOf<LatticeImuSample>()
    /**
     * Only eye index and frame index are kept per written eye frame.
     */
    val eyes = mutableListOf<Pair<Int, Long>>()
    var stats: LatticeStreamStats? = null

    override fun writeOstPacket(raw: ByteArray) { ostPackets += raw }
    override fun writeH264AccessUnit(cameraId: Int, payload: ByteArray, frameWidth: Int, frameHeight: Int,
                                     frameSequence: Long, timestampUs: Long, isIdr: Boolean) {
        units += Triple(cameraId, frameSequence, isIdr)
    }
    /**
     * Only the PCM bytes are kept; format arguments are ignored.
     */
    override fun writePcm(pcm: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int, timestampUs: Long, micMask: Int) {
        this.pcm += pcm
    }
    override fun writeImuSamples(samples: List<LatticeImuSample>) { imu += samples }
    override fun writeEyeRaw10(eyeIndex: Int, packedRaw10: ByteArray, timestampUs: Long, frameIndex: Long) {
        eyes += eyeIndex to frameIndex
    }
    override fun updateProtocolStats(stats: LatticeStreamStats) { this.stats = stats }
}
