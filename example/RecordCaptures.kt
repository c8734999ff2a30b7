/*
 * Feeds two captured byte files through LatticeUvcStreamProcessor into an McapSessionWriter, then
 * prints what can be read back from the finished session folder. The cam0 file is streamed whole
 * through onCam0Bytes, then the cam1 file through onCam1Bytes, so the two streams are not
 * interleaved as they would be live. The sink drops the live samples and frames and only keeps the
 * latest stats and prints errors. The processor is finished before the writer is closed, and the
 * catalog and raw reader only look at the folder after both.
 */
package com.dorvolin.usbrawpoc.example

import com.dorvolin.usbrawpoc.capture.McapSessionWriter
import com.dorvolin.usbrawpoc.parser.LatticeEyeFrame
import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeStreamSink
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.parser.LatticeUvcStreamProcessor
import com.dorvolin.usbrawpoc.replay.RawReplayReader
import com.dorvolin.usbrawpoc.session.SessionCatalog
import java.io.File

/**
 * Records a cam0 and a cam1 capture file (the bytes as read from the two bulk endpoints) into a
 * new session folder under SESSIONS_DIR, then prints what the catalog and the raw reader see.
 */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: CAM0_FILE CAM1_FILE SESSIONS_DIR" }
    val sessionId = "session_${System.currentTimeMillis()}"
    val sessionDir = File(args[2], sessionId)
    val writer = McapSessionWriter(sessionDir, sessionId, "example", "unknown")
    // Only the sink callbacks set this, and they run on this thread inside the feed calls, so a
    // plain var is enough.
    var lastStats: LatticeStreamStats? = null
    val sink = object : LatticeStreamSink {
        override fun onImuSamples(samples: List<LatticeImuSample>) = Unit
        override fun onEyeFrames(frames: List<LatticeEyeFrame>) = Unit
        override fun onH264AccessUnit(
            cameraId: Int, payload: ByteArray, frameWidth: Int, frameHeight: Int,
            frameSequence: Long, timestampUs: Long, isIdr: Boolean,
        ) = Unit
        override fun onPcmSamples(streamId: Int, samples: FloatArray, sampleRate: Int) = Unit
        override fun onStreamStats(stats: LatticeStreamStats) {
            lastStats = stats
        }
        override fun onStreamError(message: String) = println("stream error: $message")
    }
    val processor = LatticeUvcStreamProcessor(writer, sink)
    readInChunks(File(args[0]), processor::onCam0Bytes)
    readInChunks(File(args[1]), processor::onCam1Bytes)
    // The processor writes into writer, so it is finished while the writer is still open.
    processor.finish()
    writer.close()

    println("stats: $lastStats")
    // parseSessionDir may return null, and the safe calls then print "null" instead of throwing.
    val session = SessionCatalog.parseSessionDir(sessionDir)
    println("session ${session?.id}: ${session?.sensorSummary()}")
    println("raw: ${RawReplayReader().summarize(File(sessionDir, "raw_stream.bin"))}")
}

/**
 * One 64 KiB buffer is reused for every read, so onBytes must use the first count bytes before
 * returning and must not keep the array. The stream is closed by use even when onBytes throws.
 */
private fun readInChunks(file: File, onBytes: (ByteArray, Int) -> Unit) {
    val buffer = ByteArray(64 * 1024)
    file.inputStream().use { input ->
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            onBytes(buffer, count)
        }
    }
}
