/*
 * Checks McapSessionWriter by reading its files back with a small hand-written MCAP walker instead
 * of an MCAP library. records splits a file into opcode, length and body records between the
 * leading and trailing magic, and messages picks the Message records (opcode 0x05) out of them as
 * channel, log time and data. The tests drive the writer either through LatticeUvcStreamProcessor
 * or by calling it directly. They then check the summary, offset and statistics layout and decode
 * protobuf payloads with descriptors taken from the Schema record. They also cover how log times
 * are derived from device time, how audio is trimmed, and how the writer behaves after finish or
 * when finish fails.
 */
package com.dorvolin.usbrawpoc.capture

import com.dorvolin.usbrawpoc.parser.LatticeFixtures
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor
import com.dorvolin.usbrawpoc.parser.RecordingStreamSink
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.DynamicMessage
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class McapSessionWriterTest {
    /**
     * offset is the file position of the opcode byte, and body is a little-endian view of the
     * record body alone.
     */
    private class Record(val opcode: Int, val offset: Int, val body: ByteBuffer)

    /** The records of an MCAP file, between its two magics. */
    private fun records(file: File): List<Record> {
        val bytes = file.readBytes()
        val magic = bytes.copyOf(8)
        assertArrayEquals(magic, bytes.copyOfRange(bytes.size - 8, bytes.size))
        assertEquals("MCAP0", String(magic, 1, 5))
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = mutableListOf<Record>()
        var at = 8
        while (at < bytes.size - 8) {
            // Each record is a 1-byte opcode, a u64 body length and the body. A record at 8 with a
            // 20-byte body moves at to 37.
            val length = buffer.getLong(at + 1).toInt()
            out += Record(bytes[at].toInt(), at, ByteBuffer.wrap(bytes, at + 9, length).slice().order(ByteOrder.LITTLE_ENDIAN))
            at += 9 + length
        }
        /**
         * The walk has to land exactly on the trailing magic, so a wrong length anywhere fails
         * here.
         */
        assertEquals(bytes.size - 8, at)
        return out
    }

    /**
     * Reads a string the way RecordBody.string writes it: a u32 byte length, then UTF-8.
     */
    private fun ByteBuffer.text(): String = ByteArray(int).also { get(it) }.toString(Charsets.UTF_8)

    private fun ByteBuffer.rest(): ByteArray = ByteArray(remaining()).also { get(it) }

    private fun newWriter(): Pair<McapSessionWriter, File> {
        val dir = Files.createTempDirectory("session").toFile()
        return McapSessionWriter(dir, "s1", "dev", "SN1") to dir
    }

    /** channel id to (log time, message bytes), in file order. */
    private fun messages(file: File) = records(file).filter { it.opcode == 0x05 }.map {
        // A Message body is a u16 channel id, a u32 sequence, a u64 log time, a u64 publish time,
        // then the data. The sequence and the publish time are read and discarded.
        val channel = it.body.short.toInt()
        it.body.int
        Triple(channel, it.body.long.also { _ -> it.body.long }, it.body.rest())
    }

    @Test
    fun sessionRecordedThroughProcessorIsReadableMcap() {
        val (writer, dir) = newWriter()
        val processor = LatticeUvcStreamProcessor(writer, RecordingStreamSink())
        val cam0 = LatticeFixtures.cam0Frame(1, 50_000, leftFill = true, imuOffset = 0x071494, bridge = false)
        processor.onCam0Bytes(cam0, cam0.size)
        val ost = LatticeFixtures.ost(1, 0x02, 1, 60_000, LatticeFixtures.cameraExt(1, 3, 4), byteArrayOf(0, 0, 1, 0x65)) +
            LatticeFixtures.ost(2, 0, 2, 61_000, LatticeFixtures.audioExt(3, 2, 2), LatticeFixtures.pcm(1, 2, 3, 4))
        val cam1 = LatticeFixtures.cam1Stream(ost, 1000)
        processor.onCam1Bytes(cam1, cam1.size)
        processor.finish()
        writer.close()

        // raw_stream.bin must equal the concatenated OST packets byte for byte, since each one
        // reaches writeOstPacket whole, from magic to CRC.
        assertEquals(ost.toList(), File(dir, "raw_stream.bin").readBytes().toList())
        val all = records(writer.file)
        assertEquals(0x01, all.first().opcode)
        val footer = all.last().body
        assertEquals(0x02, all.last().opcode)
        // The Footer body begins with the file offsets of the summary section and of the summary
        // offset section.
        val summaryStart = footer.long.toInt()
        val offsetsStart = footer.long.toInt()
        assertEquals(0x03, all.first { it.offset == summaryStart }.opcode)
        // Each Summary Offset record is a u8 group opcode, a u64 start and a u64 length. The
        // records in that range must all carry that opcode, and the last one must end exactly at
        // start + length.
        val groups = all.filter { it.offset >= offsetsStart && it.opcode == 0x0e }.associate {
            val opcode = it.body.get().toInt()
            val start = it.body.long.toInt()
            val end = start + it.body.long
            val group = all.filter { r -> r.offset >= start && r.offset < end }
            assertEquals(end, group.last().let { r -> r.offset + 9L + r.body.capacity() })
            assertEquals(opcode, group.map { r -> r.opcode }.distinct().single())
            opcode to group.first()
        }
        assertEquals(setOf(0x03, 0x04, 0x0b), groups.keys)

        val messages = messages(writer.file)
        val stats = groups.getValue(0x0b).body
        // Statistics body: a message count, a u16 schema count, a u32 channel count, three u32
        // counts that are skipped, the earliest and latest log times, and then a u32 map length
        // that is skipped.
        assertEquals(messages.size.toLong(), stats.long)
        assertEquals(6, stats.short.toInt())
        assertEquals(9, stats.int)
        repeat(3) { stats.int }
        assertEquals(messages.minOf { it.second }, stats.long)
        assertEquals(messages.maxOf { it.second }, stats.long)
        stats.int
        // Reads nine (u16 channel, u64 count) pairs, one for each channel. Channels with zero
        // messages are then left out before the counts are compared with the tally from messages.
        val counts = (1..9).associate { stats.short.toInt() to stats.long }
        assertEquals(messages.groupingBy { it.first }.eachCount().mapValues { it.value.toLong() }, counts.filterValues { it > 0 })

        // The Schema body skips the id, name and encoding. What remains is a u32 length and a
        // serialized FileDescriptorSet.
        val schema = all.first { it.opcode == 0x03 }.body.apply { short; text(); text() }
        val set = FileDescriptorSet.parseFrom(schema.apply { int }.rest())
        val files = mutableMapOf<String, FileDescriptor>()
        // Files are built in list order and their dependencies are looked up by name, so getValue
        // throws if a dependency comes after a file that uses it.
        set.fileList.forEach { files[it.name] = FileDescriptor.buildFrom(it, it.dependencyList.map(files::getValue).toTypedArray()) }
        // Parses the first message on channel as type, then walks path through nested messages,
        // taking element 0 of a repeated field, and returns the last named field.
        fun decode(channel: Int, type: String, vararg path: String): Any {
            var message: DynamicMessage = DynamicMessage.parseFrom(
                files.values.firstNotNullOf { it.findMessageTypeByName(type) }, messages.first { it.first == channel }.third)
            path.dropLast(1).forEach { name ->
                val field = message.descriptorForType.findFieldByName(name)
                message = (if (field.isRepeated) message.getRepeatedField(field, 0) else message.getField(field)) as DynamicMessage
            }
            return message.getField(message.descriptorForType.findFieldByName(path.last()))
        }
        assertEquals("s1", decode(1, "SessionManifest", "session_id"))
        assertEquals("SN1", decode(2, "DeviceCalibration", "device_serial"))
        assertEquals(0, decode(3, "DeviceStatus", "dropped_frames_total"))
        assertEquals(true, decode(5, "EncodedImageFrame", "codec", "keyframe"))
        // The IMU accel, kept in g in LatticeImuSample, is expected here in m/s², where one
        // standard gravity is 9.80665.
        assertEquals(9.80665, decode(6, "ImuBatch", "samples", "accel_x_m_s2") as Double, 1e-6)
        assertEquals(2, decode(7, "AudioSampleBatch", "format", "channels"))
        assertEquals(400, decode(8, "EncodedImageFrame", "codec", "width"))
        // One eye is 400 rows of 500 bytes of packed RAW10, which gives 200 000 bytes.
        assertEquals(200_000, decode(9, "EncodedImageFrame", "data_size"))
    }

    /** The log times of cam0 frames written with these device timestamps. */
    private fun cam0LogTimes(vararg timestampsUs: Long): List<Long> {
        val (writer, _) = newWriter()
        timestampsUs.forEach { writer.writeCamera(0, byteArrayOf(1), 0, 0, it, false) }
        writer.close()
        // Channel 4 carries the cam0 frames written by writeCamera(0, ...).
        return messages(writer.file).filter { it.first == 4 }.map { it.second }
    }

    @Test
    fun cameraTimeStepsWhereDeviceTimeIsMissingTooSoonOrBackwards() {
        // Trace in µs to ns: 1_000_000 is taken as is. 1_010_000 is only 10 ms later, so the time
        // steps by 33_333_333 ns instead. 0 is missing and gets another step. 1_100_000 is taken
        // again. 500 goes backwards and gets a step.
        assertEquals(listOf(1_000_000_000L, 1_033_333_333L, 1_066_666_666L, 1_100_000_000L, 1_133_333_333L),
            cam0LogTimes(1_000_000L, 1_010_000L, 0L, 1_100_000L, 500L))
    }

    @Test
    fun deviceTimeIsTakenAgainAfterAMissingFirstTimestampOrAPause() {
        // The missing first timestamp gives 1 ns. 10_000_000 and 10_033_333 are then taken as
        // device time. 13_000_000 is about 3 s later and is stepped to 10_066_666_333. The next
        // frame, 13_033_333, is taken from the device again.
        assertEquals(listOf(1L, 10_000_000_000L, 10_033_333_000L, 10_066_666_333L, 13_033_333_000L),
            cam0LogTimes(0L, 10_000_000L, 10_033_333L, 13_000_000L, 13_033_333L))
    }

    @Test
    fun eyeTimesFollowTheDeviceAt120Hz() {
        val (writer, _) = newWriter()
        listOf(1_000_000L, 1_008_333L, 1_016_666L).forEachIndexed { index, time ->
            writer.writeEyeRaw10(0, ByteArray(200_000), time, index.toLong())
        }
        writer.close()
        val times = messages(writer.file).filter { it.first == 8 }.map { it.second }
        // At about 8.33 ms apart, the eye timestamps are only scaled from µs to ns, with no
        // stepping.
        assertEquals(listOf(1_000_000_000L, 1_008_333_000L, 1_016_666_000L), times)
    }

    @Test
    fun audioIsTrimmedToWholeFramesAndOtherWidthsDropped() {
        val (writer, _) = newWriter()
        // With 2 channels of 16 bits a frame is 4 bytes, so 1002 bytes keep 250 frames and 1000
        // bytes. With sampleCount 2, 12 bytes become 8. The 24-bit batch is not written at all.
        writer.writeAudioPcm(ByteArray(1002), 16000, 2, 16, 1_000)
        writer.writeAudioPcm(ByteArray(12), 16000, 2, 16, 2_000, sampleCount = 2)
        writer.writeAudioPcm(ByteArray(300), 16000, 1, 24, 3_000)
        writer.close()
        val sizes = messages(writer.file).filter { it.first == 7 }.map {
            val fields = ProtoFields(it.third)
            fields.varint(4) to fields.varint(5)
        }
        // Field 4 holds the frame count and field 5 the byte count of each written batch.
        assertEquals(listOf(250L to 1000L, 2L to 8L), sizes)
    }

    @Test
    fun writesAfterFinishAreIgnored() {
        val (writer, dir) = newWriter()
        writer.finish(3, 4)
        val length = writer.file.length()
        writer.writeCamera(0, byteArrayOf(1), 0, 0, 1_000, true)
        writer.writeOstPacket(byteArrayOf(1, 2))
        writer.updateProtocolStats(LatticeStreamStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        writer.close()
        // After finish, later writes leave the MCAP length unchanged and add nothing to
        // raw_stream.bin.
        assertEquals(length, writer.file.length())
        assertEquals(0L, File(dir, "raw_stream.bin").length())
    }

    @Test
    fun aFailedFinishStillClosesTheStreamsAndIsNotRepeated() {
        val dir = Files.createTempDirectory("session").toFile()
        File(dir, "Raw Data").mkdirs()
        // Every write to /dev/full fails, so finishing the MCAP file throws, while raw_stream.bin
        // is an ordinary file.
        Files.createSymbolicLink(File(dir, "Raw Data/ego_recording_0000.mcap").toPath(), File("/dev/full").toPath())
        val writer = McapSessionWriter(dir, "s1", "dev", "SN1")
        writer.writeOstPacket(byteArrayOf(1, 2))
        assertThrows(IOException::class.java) { writer.finish(0, 0) }
        writer.close()
        // close after the failed finish does not throw again, and the two bytes written before it
        // are still in raw_stream.bin.
        assertEquals(2L, File(dir, "raw_stream.bin").length())
    }

    /** Top-level varint fields of one protobuf message. */
    private class ProtoFields(bytes: ByteArray) {
        private val values = mutableMapOf<Int, Long>()

        init {
            val input = com.google.protobuf.CodedInputStream.newInstance(bytes)
            while (true) {
                val tag = input.readTag()
                if (tag == 0) break
                // Only wire type 0 (varint) fields are kept, and a field that appears twice keeps
                // its last value.
                if (tag and 7 == 0) values[tag ushr 3] = input.readInt64() else input.skipField(tag)
            }
        }

        fun varint(field: Int): Long = values.getValue(field)
    }
}
