/*
 * Tests SessionCatalog on session folders written under the app's sessions root or a temp folder:
 * listing, ids, formats, labels, sensor summaries, duration, MCAP choice and deletion. It also
 * checks topic lookup on McapSessionSummary and the size, chunk count and hex preview from
 * RawReplayReader.summarize. The Robolectric runner supplies the application context the catalog
 * needs.
 */
package com.dorvolin.usbrawpoc.session

import com.dorvolin.usbrawpoc.replay.McapChannelInfo
import com.dorvolin.usbrawpoc.replay.McapSessionSummary
import com.dorvolin.usbrawpoc.replay.RawReplayReader
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionCatalogTest {
    /**
     * Creates parent folders, writes the text and returns the file, so a call can chain on its
     * parentFile.
     */
    private fun File.put(name: String, text: String = "x"): File =
        File(this, name).also { it.parentFile!!.mkdirs(); it.writeText(text) }

    @Test
    fun catalogListsFindsAndDeletesSessions() {
        val context = RuntimeEnvironment.getApplication()
        val root = SessionCatalog.sessionsRoot(context)
        // Four session folders differ by content (full meta.json, MCAP under "Raw Data", raw
        // stream only, broken meta.json beside a raw stream), and a loose file sits at the root.
        root.put("session_1_meta/meta.json", """{"created":"Jan 1","au_count":{"0":3},"imu_rows":10,"has_eye":true}""")
        root.put("session_2_mcap/Raw Data/ego_recording_0000.mcap", "mcap")
        root.put("session_3_raw/raw_stream.bin")
        root.put("session_4_damaged/meta.json", "{not json").parentFile!!.put("raw_stream.bin")
        root.put("notes.txt")

        val sessions = SessionCatalog.listSessions(context)
        // notes.txt is expected not to be listed, and sessions come back from session_4 down to
        // session_1.
        assertEquals(listOf("session_4_damaged", "session_3_raw", "session_2_mcap", "session_1_meta"), sessions.map { it.id })
        // A raw_stream.bin gives "usb_raw" even beside broken JSON, and meta.json without a format
        // field gives "unknown".
        assertEquals(listOf("usb_raw", "usb_raw", "ego.recording.v1", "unknown"), sessions.map { it.format })
        val meta = sessions[3]
        assertEquals("Jan 1", meta.createdLabel)
        // au_count, imu_rows and has_eye turn on RGB, IMU and Eye; Lidar is shown with "—" here.
        assertEquals("RGB · IMU · Lidar·— · Eye", meta.sensorSummary())
        // The title drops the "session_" prefix.
        assertEquals("1_meta", meta.displayTitle)
        assertEquals("RGB · Lidar·— · Eye·—", sessions[2].sensorSummary())
        // 4 bytes is the length of the text "mcap".
        assertEquals(4L, sessions[2].mcapBytes)
        // With unreadable JSON, the created label falls back to the folder id.
        assertEquals("session_4_damaged", sessions[0].createdLabel)

        val found = SessionCatalog.findSession(context, "session_2_mcap")!!
        assertTrue(SessionCatalog.deleteSession(found))
        assertNull(SessionCatalog.findSession(context, "session_2_mcap"))
        // After deletion, three of the four sessions remain.
        assertEquals(3, SessionCatalog.listSessions(context).size)
    }

    @Test
    fun metaFormatDurationAndMcapRules() {
        val dir = Files.createTempDirectory("s").toFile()
        dir.put("metadata.json", """{"session_id":"from_metadata","started_at_millis":1000,"ended_at_millis":4500}""")
        dir.put("raw_stream.bin")
        val fromMetadata = SessionCatalog.parseSessionDir(dir)!!
        assertEquals(listOf("from_metadata", "usb_raw"), listOf(fromMetadata.id, fromMetadata.format))
        // Duration is ended minus started: 4500 - 1000 = 3500.
        assertEquals(3500L, fromMetadata.durationMillis)

        dir.put("meta.json", """{"format":"custom","started_at_millis":5000,"ended_at_millis":4500,"mcap_bytes":99}""")
        dir.put("b.mcap")
        val fromMeta = SessionCatalog.parseSessionDir(dir)!!
        // meta.json takes precedence over metadata.json; with no id in it, the folder name is the
        // id.
        assertEquals(listOf(dir.name, "custom", File(dir, "meta.json")), listOf(fromMeta.id, fromMeta.format, fromMeta.metaPath))
        // An end before the start gives 0, not -500, and mcap_bytes 99 is used though b.mcap holds
        // 1 byte.
        assertEquals(listOf(0L, 99L), listOf(fromMeta.durationMillis, fromMeta.mcapBytes))

        assertEquals("b.mcap", SessionCatalog.findSessionMcap(dir)!!.name)
        dir.put("Raw Data/z.mcap")
        dir.put("Raw Data/y.mcap")
        // Once "Raw Data" has MCAP files they win over b.mcap, and y.mcap comes before z.mcap.
        assertEquals("y.mcap", SessionCatalog.findSessionMcap(dir)!!.name)
        dir.put("Raw Data/ego_recording_0001.mcap")
        // An ego_recording_ name is expected to win over y.mcap.
        assertEquals("ego_recording_0001.mcap", SessionCatalog.findSessionMcap(dir)!!.name)
        // A plain file is not a session folder and yields null.
        assertNull(SessionCatalog.parseSessionDir(File(dir, "meta.json")))
    }

    @Test
    fun mcapSummaryFindsChannels() {
        val summary = McapSessionSummary("f", 1, 1, 0, 0, listOf(McapChannelInfo("/ego/imu/imu0/samples")), "protobuf")
        assertEquals("/ego/imu/imu0/samples", summary.channel("/ego/imu/imu0/samples")!!.topic)
        // channel needs the exact topic, while hasTopic also matches the prefix "/ego/imu".
        assertNull(summary.channel("/ego/imu"))
        assertTrue(summary.hasTopic("/ego/imu"))
        assertFalse(summary.hasTopic("/ego/audio"))
    }

    @Test
    fun rawSummaryGivesSizeChunksAndPreview() {
        val file = File.createTempFile("raw", ".bin")
        file.writeBytes(ByteArray(65_537) { it.toByte() })
        val summary = RawReplayReader().summarize(file)
        // 65_537 bytes in 65_536-byte chunks round up to 2 chunks.
        assertEquals(listOf(65_537L, 65_536, 2L), listOf(summary.fileSizeBytes, summary.chunkSizeBytes.toLong(), summary.chunkCount))
        // The preview is the first 32 bytes as lowercase two-digit hex joined by spaces.
        assertEquals((0 until 32).joinToString(" ") { "%02x".format(it) }, summary.firstBytesHex)
        file.writeBytes(ByteArray(0))
        assertEquals(0L to "", RawReplayReader().summarize(file).let { it.chunkCount to it.firstBytesHex })
        file.delete()
        // A missing file is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { RawReplayReader().summarize(file) }
    }
}
