/*
 * Tests the cam0 path of LatticeUvcStreamProcessor, which takes UVC frames of eye images with IMU
 * slots. Frames from cam0Frame are fed in large chunks, and each parsed IMU sample and eye frame
 * must reach both the session writer and the stream sink. finish() is called last, and the stats
 * checks read the result it delivers. Other tests call UvcV1Eye.parseFrame and hasSignal directly
 * and check how IMU misses are counted and logged.
 */
package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.parser.LatticeFixtures.cam0Frame
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.feedInChunks
import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor.Companion.UVC_PAYLOAD_BYTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LatticeCam0Test {
    @Test
    fun cam0StreamGivesImuSamplesAndEyeFrames() {
        // Two leading bytes shift every frame off the chunk boundaries. Frame 2 is word-swapped
        // with bridge and is still expected to give IMU samples. Frame 3 has no IMU block.
        val wire = byteArrayOf(0x55, 2) +
            cam0Frame(1, 111_000, leftFill = true, imuOffset = 0x071494, bridge = false) +
            cam0Frame(2, 222_000, leftFill = false, imuOffset = 0x071498, bridge = true) +
            cam0Frame(3, 333_000, leftFill = true, imuOffset = null, bridge = false)
        val writer = RecordingSessionSink()
        val sink = RecordingStreamSink()
        val processor = LatticeUvcStreamProcessor(writer, sink)
        feedInChunks(wire, 65_537, processor::onCam0Bytes)
        processor.finish()

        // Eight samples means four slots each from frames 1 and 2; frame 3 gives the single "IMU
        // parse miss" error.
        assertEquals(8, sink.imu.size)
        assertEquals(sink.imu, writer.imu)
        val first = sink.imu[0]
        // 5_000 is the big-endian slot timestamp. 1f and 1000 * 0.030517578f correspond to the
        // shorts 8192 and 1000 the fixture writes at slot offsets 10 and 16. 111_000 is frame 1's
        // timestamp.
        assertEquals(LatticeImuSample(5_000, 1f, 0f, 0f, 1000 * 0.030517578f, 0f, 0f, 25f, 1, 111_000, 0, 1, 0), first)
        assertEquals(listOf(1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L), sink.imu.map { it.hostSeq })
        // The last sample is slot 3 of frame 2, so its timestamp is 5_000 + 3.
        assertEquals(5_003L, sink.imu[7].timestampUs)
        assertTrue(sink.errors.single().startsWith("IMU parse miss"))

        // Frame 2 has no eye signal, so only frames 1 and 3 are recorded, both eyes each.
        assertEquals(listOf(0 to 1L, 1 to 1L, 0 to 3L, 1 to 3L), writer.eyes)
        val (left, right) = sink.eyes.take(2)
        assertEquals(listOf("eye_left", "eye_right"), listOf(left.label, right.label))
        assertTrue(left.hasSignal)
        assertFalse(right.hasSignal)
        assertEquals(111_000L, left.timestampUs)
        // Packed RAW10 for one eye spans EYE_ROWS rows of EYE_ROW_BYTES each.
        assertEquals(UvcV1Eye.EYE_ROW_BYTES * UvcV1Eye.EYE_ROWS, left.packedRaw10.size)

        val stats = sink.stats!!
        // Three frames, 8 samples, 1 miss (frame 3), and 2 left eye frames from the filled frames
        // 1 and 3. The right side is never filled, so it counts 0.
        assertEquals(listOf(3L, 8L, 1L, 2L, 0L), listOf(stats.cam0UvcFrames, stats.imuSamplesParsed,
            stats.imuPacketsMissed, stats.eyeLeftFrames, stats.eyeRightFrames))
    }

    @Test
    fun eyeParserRefusesOtherSizesAndReadsHeader() {
        val wire = cam0Frame(7, 0x1_0000_0001L, leftFill = true, imuOffset = null, bridge = false)
        // Only the exact payload length at offset 2 is accepted; one byte short, or an offset
        // moved by one, gives null.
        assertNull(UvcV1Eye.parseFrame(wire, 2, UVC_PAYLOAD_BYTES - 1))
        assertNull(UvcV1Eye.parseFrame(wire, 3, UVC_PAYLOAD_BYTES))
        val pair = UvcV1Eye.parseFrame(wire, 2, UVC_PAYLOAD_BYTES)!!
        // The timestamp 0x1_0000_0001 checks that the header keeps the full 64-bit value, not just
        // the low word.
        assertEquals(UvcV1Eye.Header(7, 0x1_0000_0001L), pair.header)
        assertEquals(0.toByte(), pair.leftRaw10[0])
        // The left eye holds the fixture pattern i % 251, so byte 250 reads back as 250.
        assertEquals(250.toByte(), pair.leftRaw10[250])
        assertTrue(UvcV1Eye.hasSignal(pair.leftRaw10))
        assertFalse(UvcV1Eye.hasSignal(pair.rightRaw10))
        // Ten bytes of 0x3F are expected to count as no signal.
        assertFalse(UvcV1Eye.hasSignal(ByteArray(10) { 0x3F }))
    }

    @Test
    fun imuStopsAtFirstSlotWithoutMagicAndLogsEvery120thMiss() {
        val writer = RecordingSessionSink()
        val sink = RecordingStreamSink()
        val processor = LatticeUvcStreamProcessor(writer, sink)
        // With two slots, the third slot lacks the EE FF marker, and parsing is expected to stop
        // there with packet indices 0 and 1.
        val partial = cam0Frame(1, 0, leftFill = false, imuOffset = 0x071494, bridge = false, slots = 2)
        processor.onCam0Bytes(partial, partial.size)
        assertEquals(listOf(0, 1), writer.imu.map { it.packetIndexInFrame })

        val none = cam0Frame(2, 0, leftFill = false, imuOffset = null, bridge = false)
        // 120 frames without IMU are each counted as a miss, yet only two errors are expected in
        // the log.
        repeat(120) { processor.onCam0Bytes(none, none.size) }
        processor.finish()
        assertEquals(2, sink.errors.size)
        assertEquals(120L, sink.stats!!.imuPacketsMissed)
        // No frame in this test fills the left eye, so nothing reaches the eye writer.
        assertTrue(writer.eyes.isEmpty())
    }
}
