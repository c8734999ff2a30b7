/*
 * Tests the cam1 path: OST1 packets are cut into UVC frames by cam1Stream and fed to
 * LatticeUvcStreamProcessor, which rebuilds H.264 access units, splits PCM audio, drops repeated
 * sequences and CRC failures, and reports stats. The other tests exercise single parts on their
 * own: OstStreamParser's resync and buffering, UvcFrameAssembler with uvcValidPayloadLength,
 * CameraAccessUnitAssembler's drop rules and OstSequenceDeduper's counts.
 */
package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.parser.LatticeFixtures.audioExt
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.cam1Stream
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.cameraExt
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.feedInChunks
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.ost
import com.dorvolin.usbrawpoc.parser.LatticeFixtures.pcm
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LatticeCam1Test {
    /**
     * A one-packet frame: flags 0x02, camera 0, frame 40, with frame size 6 equal to its six
     * payload bytes; it is expected as an IDR unit.
     */
    private val key = ost(1, 0x02, 1, 1_000, cameraExt(0, 40, 6), byteArrayOf(0, 0, 0, 1, 0x65, 1))
    /**
     * Three 3-byte fragments of frame 41 with sequences 2, 3 and 4; frame size 9 is 3 * 3.
     */
    private val fragments = (0 until 3).map {
        ost(1, 0x01, 2L + it, 2_000, cameraExt(1, 41, 9), ByteArray(3) { _ -> it.toByte() },
            fragmentIndex = it, fragmentCount = 3)
    }
    /**
     * Three stereo samples make 12 PCM bytes; the two extra bytes past sampleCount are absent from
     * the PCM the writer is expected to get.
     */
    private val stereo = ost(2, 0, 7, 3_000, audioExt(3, 2, 3), pcm(100, -100, 200, -200, 300, -300) + byteArrayOf(9, 9))
    /**
     * Byte 40 lies inside the extension, which the trailing CRC covers, so the packet fails its
     * CRC check.
     */
    private val corrupt = ost(2, 0, 8, 4_000, audioExt(1, 1, 2), pcm(1, 2)).also { it[40] = 0x55 }
    /**
     * Mono packet on stream 1 with mic mask 2.
     */
    private val mono = ost(2, 0, 9, 5_000, audioExt(2, 1, 2), pcm(16384, -16384), streamId = 1)

    @Test
    fun cam1StreamGivesAccessUnitsAudioAndStats() {
        val wire = ByteArrayOutputStream()
        // fragments[2] is sent twice; the repeated sequence 4 is absent from the packets the
        // writer is expected to get.
        listOf(key, fragments[0], fragments[1], fragments[2], fragments[2], stereo, corrupt, mono).forEach { wire.write(it) }
        val writer = RecordingSessionSink()
        val sink = RecordingStreamSink()
        val processor = LatticeUvcStreamProcessor(writer, sink)
        // 50-byte pieces cut packets across UVC frames.
        feedInChunks(cam1Stream(wire.toByteArray(), 50), 123_457, processor::onCam1Bytes)
        processor.finish()

        val units = listOf(Triple(0, 40L, true), Triple(1, 41L, false))
        assertEquals(units, sink.units)
        assertEquals(units, writer.units)
        // The writer gets raw bytes of every packet except the duplicate and the corrupt one.
        assertEquals(listOf(key, fragments[0], fragments[1], fragments[2], stereo, mono).map { it.toList() },
            writer.ostPackets.map { it.toList() })
        assertEquals(listOf(pcm(100, -100, 200, -200, 300, -300), pcm(16384, -16384)).map { it.toList() },
            writer.pcm.map { it.toList() })
        // The stereo packet is expected as streams 33 and 34 with de-interleaved channels, and the
        // mono packet on 34.
        assertEquals(listOf(33, 34, 34), sink.pcm.map { it.first })
        assertArrayEquals(floatArrayOf(100 / 32768f, 200 / 32768f, 300 / 32768f), sink.pcm[0].second, 0f)
        assertArrayEquals(floatArrayOf(-100 / 32768f, -200 / 32768f, -300 / 32768f), sink.pcm[1].second, 0f)
        // 16384 / 32768 = 0.5.
        assertArrayEquals(floatArrayOf(0.5f, -0.5f), sink.pcm[2].second, 0f)
        assertTrue(sink.errors.single().contains("CRC"))

        // The UVC frame count depends on the 50-byte split, so it is read back rather than fixed.
        val frames = sink.stats!!.cam1UvcFrames
        assertTrue(frames > 1)
        val expected = LatticeStreamStats(0, frames, 7, 1, 1, 3, 1, 1, 0, 16, 0, 0, 0, 0)
        // Sink and writer are expected to hold equal final stats.
        assertEquals(expected, sink.stats)
        assertEquals(expected, writer.stats)
    }

    @Test
    fun parserSkipsJunkReportsBadLengthAndCrcAndWaitsForCutPackets() {
        val packets = mutableListOf<OstPacket>()
        val errors = mutableListOf<String>()
        val parser = OstStreamParser({ packets += it }, { errors += it })
        // Byte 25 is the high byte of the extension-length field at offsets 24 and 25.
        val overLimit = ost(9, 0, 1, 0, ByteArray(0), ByteArray(0)).also { it[25] = 0x20 } // E = 8192
        val unknown = ost(9, 0, 2, 0, ByteArray(2), byteArrayOf(7))
        val shortExt = ost(1, 0, 3, 0, ByteArray(8), byteArrayOf(1))
        val stream = byteArrayOf(1, 2, 3) + overLimit + corrupt + unknown + shortExt
        // Stopping ten bytes early cuts shortExt, so only unknown is delivered before the second
        // feed completes it.
        parser.feed(stream, 0, stream.size - 10)
        assertEquals(1, packets.size)
        parser.feed(stream, stream.size - 10, 10)

        // The three junk bytes add no error; only the over-limit length and the CRC failure count.
        assertEquals(2L, parser.errorCount)
        assertTrue(errors[0].contains("limit") && errors[1].contains("CRC"))
        assertEquals(2L, parser.packetCount)
        assertEquals(listOf(9, 1), packets.map { it.type })
        assertArrayEquals(unknown, packets[0].raw)
        assertArrayEquals(byteArrayOf(7), packets[0].payload)
        // An 8-byte extension is shorter than the 16 bytes cameraExt writes, and both camera and
        // audio are expected to be null.
        assertNull(packets[1].camera)
        assertNull(packets[1].audio)
    }

    @Test
    fun uvcFramesResyncAfterJunkAndValidLengthIsBounded() {
        val frames = mutableListOf<Int>()
        val assembler = UvcFrameAssembler { frame, offset, length -> frames += uvcValidPayloadLength(frame, offset, length) }
        // Junk bytes 2, 0, 7 come before one UVC frame whose valid length is 10.
        val wire = byteArrayOf(2, 0, 7) + cam1Stream(ByteArray(10), 10)
        assembler.feed(wire, wire.size)
        assertEquals(listOf(10), frames)

        val payload = LatticeFixtures.le(64).putInt(60, 61).array()
        // A 64-byte payload keeps its last 4 bytes for the length, leaving 60, so 61 is expected
        // to give 0 and 60 to pass.
        assertEquals(0, uvcValidPayloadLength(payload, 0, 64))
        payload[60] = 60
        assertEquals(60, uvcValidPayloadLength(payload, 0, 64))
    }

    @Test
    fun assemblerDropsFramesWithGapsOrWrongSize() {
        val assembler = CameraAccessUnitAssembler()
        val parsed = mutableListOf<OstPacket>()
        val parser = OstStreamParser({ parsed += it }, {})
        val gap = ost(1, 0x01, 1, 0, cameraExt(0, 5, 6), ByteArray(3), fragmentIndex = 0, fragmentCount = 2)
        val stray = ost(1, 0x01, 2, 0, cameraExt(0, 6, 6), ByteArray(3), fragmentIndex = 1, fragmentCount = 2)
        val wrongSize = ost(1, 0, 3, 0, cameraExt(0, 7, 99), ByteArray(3))
        val stream = gap + stray + wrongSize
        parser.feed(stream, 0, stream.size)

        // push returning null means no access unit was completed.
        assertTrue(parsed.all { assembler.push(it) == null })
        // The open frame 5, the stray continuation of frame 6 and the short frame 7.
        assertEquals(3L, assembler.droppedAccessUnits)
    }

    @Test
    fun deduperRefusesRepeatsAndCountsGaps() {
        val deduper = OstSequenceDeduper()
        // 5 and 6 are taken; the repeat of 6 and the older 4 count as duplicates; 10 after 6
        // counts 7, 8 and 9 as lost.
        val accepted = listOf(5L, 6L, 6L, 4L, 10L).map { deduper.accept(it) }
        assertEquals(listOf(true, true, false, false, true), accepted)
        assertEquals(2L, deduper.duplicatePackets)
        assertEquals(3L, deduper.lostPackets)
    }
}
