/*
 * Tests two framed stream parsers: Ego3MuxParser, which turns EGO3 packets into preview, H.264,
 * audio and IMU callbacks, and EgosVideoFrameParser, which turns EGOS frames carrying RGB565
 * images into bitmaps. Helpers build little-endian frames with a CRC32 over the header prefix and
 * another over the payload, then feed them in uneven pieces. Each piece has spare bytes after it,
 * so the parsers must respect the given length and buffer across calls. Recorder sinks log
 * callbacks in arrival order, and each test compares that log, error strings included, with the
 * expected sequence.
 */
package com.dorvolin.usbrawpoc.parser

import android.graphics.Bitmap
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.le
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Ego3AndEgosParserTest {
    /**
     * CRC32 of the first length bytes, returned as a signed Int so it can be written with putInt.
     */
    private fun crc(bytes: ByteArray, length: Int = bytes.size) = CRC32().apply { update(bytes, 0, length) }.value.toInt()

    /**
     * The 64-byte header is followed by metadata and then payload. Relative puts fill bytes 0 to
     * 23: tag, the bytes 1, 64, 0, 0, the short 5 at offset 8, the type at 10, int 1 at 12 and the
     * timestamp long at 16. Absolute puts place frameId at 32, payload size at 40, payload CRC at
     * 44 and metadata size at 52. The 5 at offset 8 comes back as stream id 5 in the audio event
     * and as "stream=0x5" in the CRC error. Passing payloadCrc plants a wrong payload CRC.
     */
    private fun ego3(type: Int, frameId: Int, metadata: ByteArray, payload: ByteArray, payloadCrc: Int = crc(payload)): ByteArray {
        val header = le(64).put("EGO3".toByteArray()).put(1).put(64).put(0).put(0).putShort(5).putShort(type.toShort())
            .putInt(1).putLong(123_456_789L).putInt(32, frameId).putInt(40, payload.size).putInt(44, payloadCrc)
            .putInt(52, metadata.size)
        // The header CRC covers bytes 0 to 59 and sits at 60, so it must be written after every
        // other header field.
        header.putInt(60, crc(header.array(), 60))
        return header.array() + metadata + payload
    }

    /**
     * The 32-byte header holds the tag, 1, 32 and the stream type at byte 6, the payload size at
     * 20 and the payload CRC at 24.
     */
    private fun egos(payload: ByteArray, streamType: Int = 1, payloadCrc: Int = crc(payload)): ByteArray {
        val header = le(32).put("EGOS".toByteArray()).put(1).put(32).put(streamType.toByte())
            .putInt(20, payload.size).putInt(24, payloadCrc)
        // Header CRC over bytes 0 to 27, written last for the same reason as in ego3.
        header.putInt(28, crc(header.array(), 28))
        return header.array() + payload
    }

    /**
     * A 16-byte RGB5 header holds width and height shorts at 4 and 6, the int 777 at 8 and 0 at
     * 12, then one little-endian short per pixel. 777 is the timestamp VideoRecorder checks. The
     * pixel count is not tied to width times height, so tests can build mismatched frames.
     */
    private fun rgb5(width: Int, height: Int, vararg pixels: Int): ByteArray =
        le(16 + pixels.size * 2).put("RGB5".toByteArray()).putShort(width.toShort()).putShort(height.toShort())
            .putInt(777).putInt(0).apply { pixels.forEach { putShort(it.toShort()) } }.array()

    /**
     * Pixels row by row as ARGB ints, so the whole image compares as one list.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toList()

    /**
     * Cuts must be ascending and inside the array; cuts 40 and 100 give the pieces [0,40),
     * [40,100) and [100,size).
     */
    private fun feedUnevenly(parser: StreamFrameParser, bytes: ByteArray, vararg cuts: Int) {
        (listOf(0) + cuts.toList() + bytes.size).zipWithNext { from, to ->
            val piece = bytes.copyOfRange(from, to)
            // Three zero bytes ride after each piece while only piece.size is passed, so a parser
            // that reads past the given length would pick up bytes that are not in the stream.
            parser.onBytes(piece + ByteArray(3), piece.size)
        }
    }

    /**
     * Each callback becomes one list entry with a kind tag, so one equality check covers order,
     * kinds and values; errors are stored as bare strings.
     */
    private class Ego3Recorder : Ego3MuxSink {
        val events = mutableListOf<Any>()
        override fun onRgbPreview(streamId: Int, bitmap: Bitmap, width: Int, height: Int, frameId: Long) {
            events.add(listOf("rgb", frameId, bitmap))
        }
        override fun onH264Frame(streamId: Int, payload: ByteArray, width: Int, height: Int, frameId: Long, timestampNs: Long) {
            events.add(listOf("h264", payload.toList(), width, height, frameId, timestampNs))
        }
        override fun onAudioSamples(streamId: Int, samples: FloatArray, sampleRate: Int) {
            events.add(listOf("audio", streamId, samples.toList(), sampleRate))
        }
        override fun onImuSamples(samples: FloatArray) { events.add(listOf("imu", samples.toList())) }
        /**
         * Status callbacks are ignored so they add nothing to the event list.
         */
        override fun onEgo3Status(bytesReceived: Long, packetsDecoded: Long, bufferedBytes: Int, discardedBytes: Long) = Unit
        override fun onEgo3Error(message: String) { events += message }
    }

    /**
     * Asserts inside the callback that the reported size matches the bitmap and that the timestamp
     * is the 777 written by rgb5.
     */
    private class VideoRecorder : VideoFrameSink {
        val frames = mutableListOf<Bitmap>()
        val errors = mutableListOf<String>()
        override fun onVideoFrame(bitmap: Bitmap, width: Int, height: Int, timestampUs: Long) {
            assertEquals(listOf(bitmap.width, bitmap.height, 777L), listOf(width, height, timestampUs))
            frames += bitmap
        }
        override fun onVideoFrameError(message: String) { errors += message }
        override fun onVideoParserStatus(bytesReceived: Long, bufferedBytes: Int, discardedBytes: Long) = Unit
    }

    @Test
    fun ego3StreamGivesPreviewH264AudioAndImu() {
        // Metadata shorts 2 and 1 come back as width 2 and height 1 in the H.264 event.
        val meta = le(8).putShort(2).putShort(1).array()
        // Three junk bytes lead the stream and produce no event; packet types 0x8001, 0x0101,
        // 0x0201 and 0x0302 are expected to give preview, H.264, audio and IMU in that order.
        val stream = byteArrayOf(9, 9, 9) +
            ego3(0x8001, 1, meta, le(4).putShort(0xF800.toShort()).putShort(0x07E0).array()) +
            ego3(0x0101, 2, meta, byteArrayOf(0, 0, 0, 1, 0x65)) +
            ego3(0x0201, 3, le(8).putInt(16000).putShort(2).array(), le(6).putShort(16384).putShort(-32768).putShort(1).array()) +
            ego3(0x0302, 4, le(8).putShort(1).array(), le(16).putFloat(1f).putFloat(2f).putFloat(3f).putFloat(4f).array())
        val sink = Ego3Recorder()
        // Cuts at 40 and 100 split the first packet's metadata and payload and the second packet's
        // header.
        feedUnevenly(Ego3MuxParser(sink), stream, 40, 100)

        val preview = sink.events[0] as List<*>
        assertEquals(listOf("rgb", 1L), preview.take(2))
        // RGB565 0xF800 is expected as opaque red 0xFFFF0000 and 0x07E0 as opaque green.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()), (preview[2] as Bitmap).pixels())
        // The payload is passed through as is, with size from metadata and timestamp from the
        // header long at offset 16.
        assertEquals(listOf("h264", listOf<Byte>(0, 0, 0, 1, 0x65), 2, 1, 2L, 123_456_789L), sink.events[1])
        // Sample rate 16000 comes from the metadata int; 16384 maps to 0.5 and -32768 to -1 by
        // dividing by 32768, and the third value 1 is not in the expected samples.
        assertEquals(listOf("audio", 5, listOf(0.5f, -1f), 16000), sink.events[2])
        // Four floats were sent with metadata short 1, and three are expected back.
        assertEquals(listOf("imu", listOf(1f, 2f, 3f)), sink.events[3])
        assertEquals(4, sink.events.size)
    }

    @Test
    fun ego3DropsPayloadCrcMismatchWithErrorAndSkipsBadHeaderSilently() {
        val meta = le(8).putShort(1).array()
        // Adding one to byte 61 changes the stored header CRC, so this packet's header check
        // fails.
        val badHeader = ego3(0x0302, 8, meta, ByteArray(12)).also { it[61] = (it[61] + 1).toByte() }
        // Frame 9 carries payload CRC 1, which does not match; frame 10's 12-byte payload is the
        // floats 7, 0 and 0.
        val stream = ego3(0x0302, 9, meta, ByteArray(12), payloadCrc = 1) + badHeader +
            ego3(0x0302, 10, meta, le(12).putFloat(0, 7f).array())
        val sink = Ego3Recorder()
        Ego3MuxParser(sink).onBytes(stream, stream.size)
        // A payload CRC failure yields one error naming stream and frame. The bad header yields
        // nothing, and the parser still reaches frame 10 after it.
        assertEquals(listOf("CRC mismatch stream=0x5 frame=9", listOf("imu", listOf(7f, 0f, 0f))), sink.events)
    }

    @Test
    fun egosStreamGivesBitmaps() {
        // A 2x2 frame of red, green, blue and white in RGB565, read row by row.
        val first = egos(rgb5(2, 2, 0xF800, 0x07E0, 0x001F, 0xFFFF))
        val second = egos(rgb5(1, 1, 0x0000))
        val sink = VideoRecorder()
        // Five junk bytes precede the first frame, and cuts at 20 and 30 fall inside its 32-byte
        // header.
        feedUnevenly(EgosVideoFrameParser(sink), byteArrayOf(1, 2, 3, 4, 5) + first + second, 20, 30)

        assertEquals(listOf(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF).map { it.toInt() }, sink.frames[0].pixels())
        assertEquals(listOf(0xFF000000.toInt()), sink.frames[1].pixels())
        assertEquals(emptyList<String>(), sink.errors)
    }

    @Test
    fun egosReportsEachDroppedFrame() {
        // Frames one to four each fail one way: wrong payload CRC, a 20-byte zero payload, width
        // 0, and 2x1 with one pixel. The fifth uses stream type 2 and is expected to give neither
        // a frame nor an error.
        val stream = egos(rgb5(1, 1, 0), payloadCrc = 5) + egos(ByteArray(20)) + egos(rgb5(0, 1)) +
            egos(rgb5(2, 1, 0)) + egos(rgb5(1, 1, 0), streamType = 2)
        val sink = VideoRecorder()
        EgosVideoFrameParser(sink).onBytes(stream, stream.size)
        assertArrayEquals(arrayOf("payload CRC mismatch", "unsupported video payload", "invalid RGB565 dimensions",
            "invalid RGB565 dimensions").map { "Dropped frame: $it" }.toTypedArray(), sink.errors.toTypedArray())
        assertEquals(0, sink.frames.size)
    }
}
