/*
 * Records a device session into an MCAP file. The constructor writes the magic, the header, the
 * schema and channel records and three bootstrap messages. After that, each synchronized write
 * method encodes one protobuf payload, takes a log time from deviceTimeNs that only moves forward,
 * and appends a Message record through writeMessage. writeMessage keeps per-channel sequence
 * numbers and counts, plus the overall time range. finish writes those as the Statistics record of
 * the summary, followed by summary offsets, the footer and the closing magic. OST packets skip the
 * MCAP path and go unchanged into a separate raw stream; once finish or close has run, every write
 * call returns without writing.
 */
package com.dorvolin.usbrawpoc.capture

import com.dorvolin.usbrawpoc.parser.LatticeImuSample
import com.dorvolin.usbrawpoc.parser.LatticeSessionSink
import com.dorvolin.usbrawpoc.parser.LatticeStreamStats
import com.dorvolin.usbrawpoc.parser.UvcV1Eye
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.min

/**
 * Writes one MCAP recording of protobuf messages for the camera, IMU, audio and eye streams under
 * "Raw Data" in the session directory, and the raw OST packets to raw_stream.bin beside it. The
 * summary and footer are added only when finish or close runs.
 */
class McapSessionWriter(
    sessionDir: File,
    private val sessionId: String,
    private val deviceId: String,
    private val deviceSerial: String
) : Closeable, LatticeSessionSink {
    val file: File
    /**
     * Counts every byte written, so finish can record the absolute offsets of the summary groups
     * and the footer fields. Every MCAP byte must go through this stream, or those offsets would
     * be wrong.
     */
    private val output: CountingOutputStream
    private val rawStream: BufferedOutputStream
    /**
     * Both lists are written twice: into the data section by init, and into the summary by finish.
     */
    private val schemas = schemaDefinitions()
    private val channels = channelDefinitions()
    /**
     * Number of messages written per channel, keyed by every id from channelDefinitions and
     * reported in the Statistics record. getValue on an id missing from that list throws
     * NoSuchElementException.
     */
    private val channelCounts = channels.associate { it.id to 0L }.toMutableMap()
    /**
     * Next sequence number per channel. It is read before a payload is built and advanced only by
     * writeMessage, after the record is out.
     */
    private val sequences = channels.associate { it.id to 0L }.toMutableMap()
    /**
     * Numbers individual IMU samples across all batches, unlike the per-message sequence of
     * CHANNEL_IMU, which counts batches.
     */
    private var imuSequence = 0L
    /**
     * Previous log time of each camera stream, indexed by streamId 0 or 1 and fed back into
     * deviceTimeNs.
     */
    private var lastCameraTime = longArrayOf(0L, 0L)
    private var lastImuTime = 0L
    private var lastAudioTime = 0L
    private var lastEyeTime = longArrayOf(0L, 0L)
    /**
     * Last status log time, kept so writeStatus can force each status time above the one before.
     */
    private var lastStatusTime = 0L
    /** Channels whose last log time was stepped from the one before, not taken from the device. */
    private val steppedChannels = mutableSetOf<Int>()

    /**
     * Totals for the Statistics record. A messageStartTime of 0 means no message has been written
     * yet.
     */
    private var messageCount = 0L
    private var messageStartTime = 0L
    private var messageEndTime = 0L
    /**
     * Set once by finish; every public write checks it first.
     */
    private var closed = false

    /**
     * The order matters: magic and header first, then schemas and channels, since Message records
     * may only refer to channels already defined. The bootstrap messages come last because they
     * use channels 1 to 3. If a directory cannot be made, the FileOutputStream constructor throws
     * FileNotFoundException.
     */
    init {
        val rawDir = File(sessionDir, "Raw Data")
        rawDir.mkdirs()
        file = File(rawDir, "ego_recording_0000.mcap")
        // The 1 MiB buffer sits under the counter, so counted offsets are logical file positions
        // whether or not the bytes have been flushed.
        output = CountingOutputStream(BufferedOutputStream(FileOutputStream(file), 1024 * 1024))
        File(sessionDir, "Project Data").mkdirs()
        rawStream = BufferedOutputStream(FileOutputStream(File(sessionDir, "raw_stream.bin")))

        output.write(MCAP_MAGIC)
        // MCAP Header record: the profile string, then the library string.
        writeRecord(OP_HEADER, RecordBody().apply {
            string("protobuf")
            string("ego-android/0.2.0")
        }.build())
        schemas.forEach(::writeSchema)
        channels.forEach(::writeChannel)
        writeBootstrap()
    }

    @Synchronized
    fun writeCamera(
        streamId: Int,
        payload: ByteArray,
        width: Int,
        height: Int,
        timestampUs: Long,
        isKeyFrame: Boolean
    ) {
        // Invalid calls are dropped silently and are not counted as dropped frames.
        if (closed || streamId !in 0..1 || payload.isEmpty()) {
            return
        }
        val channelId = if (streamId == 0) CHANNEL_CAM0 else CHANNEL_CAM1
        val sequence = sequences.getValue(channelId)
        // Without a usable device time, the camera steps by 33_333_333 ns per frame.
        val logTime = deviceTimeNs(channelId, timestampUs, lastCameraTime[streamId], FALLBACK_CAMERA_NS)
        lastCameraTime[streamId] = logTime

        // Canonical and sensor times are both the device-derived log time; only recordNs comes
        // from the host wall clock.
        val header = protoHeader(
            canonicalNs = logTime,
            sensorNs = logTime,
            recordNs = hostTimeNs(),
            sequenceNum = sequence,
            timeDomain = TIME_DOMAIN_DEVICE
        )
        // A width or height of zero or less is replaced by the 1072 × 1280 default, the same size
        // written into the calibration intrinsics.
        val codec = ProtoEncoder().apply {
            int32(1, CODEC_H264)
            int32(2, PIXEL_FORMAT_ENCODED)
            int32(3, if (width > 0) width else DEFAULT_CAMERA_WIDTH)
            int32(4, if (height > 0) height else DEFAULT_CAMERA_HEIGHT)
            bool(9, isKeyFrame)
        }.bytes()
        // Only field 2 of the exposure message is set, to the frame's log time.
        val exposure = ProtoEncoder().apply {
            int64(2, logTime)
        }.bytes()
        val frame = ProtoEncoder().apply {
            message(1, header)
            message(2, codec)
            message(3, exposure)
            bytes(4, payload)
            int32(5, payload.size)
        }.bytes()
        writeMessage(channelId, sequence, logTime, frame)
    }

    @Synchronized
    fun writeImu(samples: List<LatticeImuSample>) {
        // An empty batch writes nothing and does not advance the sequence.
        if (closed || samples.isEmpty()) {
            return
        }
        val sequence = sequences.getValue(CHANNEL_IMU)
        // deviceTimeNs never returns less than 1, so this is set by the first sample and kept for
        // the rest of the batch.
        var firstTimeNs = 0L
        val sampleProtos = samples.map { sample ->
            val sampleTime = deviceTimeNs(CHANNEL_IMU, sample.timestampUs, lastImuTime, FALLBACK_IMU_NS)
            lastImuTime = sampleTime
            if (firstTimeNs == 0L) {
                firstTimeNs = sampleTime
            }
            ProtoEncoder().apply {
                int64(1, sampleTime)
                int64(2, sampleTime)
                uint64(3, imuSequence++)
                // Degrees per second to radians per second: 90 becomes π/2, about 1.5708.
                double(4, sample.gyroX * PI / 180.0)
                double(5, sample.gyroY * PI / 180.0)
                double(6, sample.gyroZ * PI / 180.0)
                // Acceleration in g to m/s²: 1.0 becomes 9.80665.
                double(7, sample.accelX * STANDARD_GRAVITY)
                double(8, sample.accelY * STANDARD_GRAVITY)
                double(9, sample.accelZ * STANDARD_GRAVITY)
                double(10, sample.temperatureC.toDouble())
            }.bytes()
        }
        // The batch header and the Message record both carry the first sample's time.
        val header = protoHeader(
            canonicalNs = firstTimeNs,
            sensorNs = firstTimeNs,
            recordNs = hostTimeNs(),
            sequenceNum = sequence,
            timeDomain = TIME_DOMAIN_DEVICE
        )
        val batch = ProtoEncoder().apply {
            message(1, header)
            sampleProtos.forEach { message(2, it) }
        }.bytes()
        writeMessage(CHANNEL_IMU, sequence, firstTimeNs, batch)
    }

    @Synchronized
    fun writeAudioPcm(
        payload: ByteArray,
        sampleRate: Int,
        channels: Int,
        bits: Int,
        timestampUs: Long,
        micMask: Int = 0,
        sampleCount: Int = 0
    ) {
        if (closed || payload.isEmpty() || sampleRate <= 0 || channels <= 0) {
            return
        }
        // Only 16 and 32 bit samples are written; any other depth returns without writing.
        val encoding = when (bits) {
            16 -> AUDIO_ENCODING_PCM_S16LE
            32 -> AUDIO_ENCODING_PCM_S32LE
            else -> return
        }
        val bytesPerSample = (bits / 8).coerceAtLeast(1)
        val bytesPerFrame = channels * bytesPerSample
        if (bytesPerFrame <= 0) {
            return
        }
        // For 16-bit stereo and 640 bytes, bytesPerFrame is 4 and frames is 160. A sampleCount of
        // 100 gives usableBytes = min(640, 400) = 400, and the payload is trimmed. A sampleCount
        // of 200 gives min(640, 800) = 640.
        val frames = if (sampleCount > 0) sampleCount else (payload.size / bytesPerFrame)
        val usableBytes = min(payload.size, frames * bytesPerFrame)
        if (frames <= 0 || usableBytes <= 0) {
            return
        }
        // The payload is copied only when it has to be trimmed.
        val pcm = if (usableBytes == payload.size) payload else payload.copyOf(usableBytes)
        val sequence = sequences.getValue(CHANNEL_AUDIO)
        // 160 frames at 16000 Hz give 160 × 1_000_000_000 / 16000 = 10_000_000 ns. Short batches
        // are raised to 1 ms.
        val frameDurationNs = (frames * 1_000_000_000L / sampleRate).coerceAtLeast(1_000_000L)
        // With the batch duration as the fallback, a batch whose device time is under half its own
        // duration after the previous one is stepped instead.
        val sampleTime = deviceTimeNs(CHANNEL_AUDIO, timestampUs, lastAudioTime, frameDurationNs)
        lastAudioTime = sampleTime

        val header = protoHeader(
            canonicalNs = sampleTime,
            sensorNs = sampleTime,
            recordNs = hostTimeNs(),
            sequenceNum = sequence,
            timeDomain = TIME_DOMAIN_DEVICE
        )
        val format = ProtoEncoder().apply {
            int32(1, sampleRate)
            int32(2, channels)
            int32(3, bits)
            int32(4, encoding)
            // A mic mask of 0 leaves field 5 unset.
            if (micMask != 0) {
                int32(5, micMask)
            }
        }.bytes()
        val batch = ProtoEncoder().apply {
            message(1, header)
            message(2, format)
            bytes(3, pcm)
            int32(4, frames)
            int32(5, pcm.size)
        }.bytes()
        writeMessage(CHANNEL_AUDIO, sequence, sampleTime, batch)
    }

    @Synchronized
    override fun writeEyeRaw10(
        eyeIndex: Int,
        packedRaw10: ByteArray,
        timestampUs: Long,
        frameIndex: Long
    ) {
        if (closed || eyeIndex !in 0..1 || packedRaw10.isEmpty()) {
            return
        }
        // Only frames of exactly EYE_ROW_BYTES × EYE_ROWS bytes are recorded; any other size is
        // dropped.
        val expectedBytes = UvcV1Eye.EYE_ROW_BYTES * UvcV1Eye.EYE_ROWS
        if (packedRaw10.size != expectedBytes) {
            return
        }
        val channelId = if (eyeIndex == 0) CHANNEL_EYE_LEFT else CHANNEL_EYE_RIGHT
        val sequence = sequences.getValue(channelId)
        val logTime = deviceTimeNs(channelId, timestampUs, lastEyeTime[eyeIndex], FALLBACK_EYE_NS)
        lastEyeTime[eyeIndex] = logTime

        val header = protoHeader(
            canonicalNs = logTime,
            sensorNs = logTime,
            recordNs = hostTimeNs(),
            sequenceNum = sequence,
            timeDomain = TIME_DOMAIN_DEVICE
        )
        val codec = ProtoEncoder().apply {
            int32(1, CODEC_RAW)
            int32(2, PIXEL_FORMAT_MONO10)
            // The width is fixed at 400, matching eyeIntrinsics, and the rate at 120.0, matching
            // the eye stream configs.
            int32(3, 400)
            int32(4, UvcV1Eye.EYE_ROWS)
            double(5, 120.0)
            bool(9, true)
            string(10, "mipi_raw10_packed_4p5b")
        }.bytes()
        val exposure = ProtoEncoder().apply {
            int64(2, logTime)
        }.bytes()
        val frame = ProtoEncoder().apply {
            message(1, header)
            message(2, codec)
            message(3, exposure)
            bytes(4, packedRaw10)
            int32(5, packedRaw10.size)
        }.bytes()
        writeMessage(channelId, sequence, logTime, frame)
    }

    @Synchronized
    override fun writeOstPacket(raw: ByteArray) {
        // Packets are appended with no framing or length, so raw_stream.bin is the plain
        // concatenation of everything passed here.
        if (!closed) rawStream.write(raw)
    }

    /**
     * Not synchronized itself; writeCamera takes the lock.
     */
    override fun writeH264AccessUnit(
        cameraId: Int,
        payload: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        frameSequence: Long,
        timestampUs: Long,
        isIdr: Boolean
    ) = writeCamera(cameraId, payload, frameWidth, frameHeight, timestampUs, isIdr)

    override fun writePcm(
        pcm: ByteArray,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int,
        timestampUs: Long,
        micMask: Int
    ) = writeAudioPcm(pcm, sampleRate, channels, bitsPerSample, timestampUs, micMask)

    override fun writeImuSamples(samples: List<LatticeImuSample>) = writeImu(samples)

    /**
     * Dropped access units are reported as dropped frames and missed IMU packets as dropped IMU
     * samples, in one status message per call.
     */
    @Synchronized
    override fun updateProtocolStats(stats: LatticeStreamStats) {
        if (!closed) writeStatus(hostTimeNs(), stats.droppedAccessUnits, stats.imuPacketsMissed)
    }

    @Synchronized
    fun finish(droppedFrames: Long, droppedImuSamples: Long) {
        if (closed) {
            return
        }
        // This is set before anything is written, so a failure below still turns later writes
        // and finish calls into no-ops, and the streams are closed whatever happens.
        closed = true
        try {
            // The final status is written before Data End, because Message records belong to the
            // data section.
            writeStatus(hostTimeNs(), droppedFrames, droppedImuSamples)
            // MCAP Data End record, carrying a data section CRC of 0.
            writeRecord(OP_DATA_END, RecordBody().apply {
                u32(0)
            }.build())

            // Summary section: schemas, channels and statistics, followed by their summary offsets.
            val summaryStart = output.count
            val schemasStart = output.count
            schemas.forEach(::writeSchema)
            val schemasLength = output.count - schemasStart

            val channelsStart = output.count
            channels.forEach(::writeChannel)
            val channelsLength = output.count - channelsStart

            val statisticsStart = output.count
            writeStatistics()
            val statisticsLength = output.count - statisticsStart

            // The summary offset records follow the summary, and the footer points at both.
            val summaryOffsetStart = output.count
            writeSummaryOffset(OP_SCHEMA, schemasStart, schemasLength)
            writeSummaryOffset(OP_CHANNEL, channelsStart, channelsLength)
            writeSummaryOffset(OP_STATISTICS, statisticsStart, statisticsLength)

            // Footer fields: summary start, summary offset start and the summary CRC, written as
            // 0.
            writeRecord(OP_FOOTER, RecordBody().apply {
                u64(summaryStart)
                u64(summaryOffsetStart)
                u32(0)
            }.build())
            output.write(MCAP_MAGIC)
            output.flush()
        } finally {
            try { output.close() } finally { rawStream.close() }
        }
    }

    override fun close() {
        // After an earlier finish this does nothing, so the drop counts given to finish are kept.
        finish(0L, 0L)
    }

    /**
     * The manifest, calibration and status get nowNs, nowNs + 1 and nowNs + 2. hostTimeNs only
     * resolves milliseconds, and these offsets keep the three times strictly increasing.
     */
    private fun writeBootstrap() {
        val nowNs = hostTimeNs()
        val header = protoHeader(nowNs, 0L, nowNs, 0L, TIME_DOMAIN_HOST)
        // These topics and schema names repeat those in channelDefinitions and schemaDefinitions;
        // changing a topic there means changing it here too.
        val streamConfigs = listOf(
            streamConfig("/ego/camera/cam0/encoded", "cam0", MODALITY_CAMERA, "ego.recording.v1.EncodedImageFrame", 30.0),
            streamConfig("/ego/camera/cam1/encoded", "cam1", MODALITY_CAMERA, "ego.recording.v1.EncodedImageFrame", 30.0),
            streamConfig("/ego/imu/imu0/samples", "imu0", MODALITY_IMU, "ego.recording.v1.ImuBatch", 400.0),
            streamConfig("/ego/audio/mic0/samples", "mic0", MODALITY_AUDIO, "ego.recording.v1.AudioSampleBatch", 16000.0),
            streamConfig("/ego/eye/eye_left/encoded", "eye_left", MODALITY_EYE, "ego.recording.v1.EncodedImageFrame", 120.0),
            streamConfig("/ego/eye/eye_right/encoded", "eye_right", MODALITY_EYE, "ego.recording.v1.EncodedImageFrame", 120.0)
        )
        val manifest = ProtoEncoder().apply {
            message(1, header)
            string(2, sessionId)
            string(3, "lattice_dual_rgb_imu_mic_eye")
            string(4, deviceId)
            string(5, deviceSerial)
            string(6, "ego_android")
            string(7, "0.2.0")
            streamConfigs.forEach { message(8, it) }
            string(9, "cal_$sessionId")
        }.bytes()
        // Sequence 0 is passed directly, and writeMessage then sets the next manifest sequence to
        // 1.
        writeMessage(CHANNEL_MANIFEST, 0L, nowNs, manifest)

        val calibrationTime = nowNs + 1L
        val calibration = ProtoEncoder().apply {
            message(1, protoHeader(calibrationTime, 0L, calibrationTime, 0L, TIME_DOMAIN_HOST))
            string(2, deviceId)
            string(3, deviceSerial)
            string(4, "cal_$sessionId")
            message(5, sensorInfo("cam0", MODALITY_CAMERA, "cam0"))
            message(5, sensorInfo("cam1", MODALITY_CAMERA, "cam1"))
            message(5, sensorInfo("imu0", MODALITY_IMU, "imu0"))
            message(5, sensorInfo("mic0", MODALITY_AUDIO, "mic0"))
            message(5, sensorInfo("eye_left", MODALITY_EYE, "eye_left"))
            message(5, sensorInfo("eye_right", MODALITY_EYE, "eye_right"))
            message(6, cameraIntrinsics("cam0"))
            message(6, cameraIntrinsics("cam1"))
            message(6, eyeIntrinsics("eye_left"))
            message(6, eyeIntrinsics("eye_right"))
            message(7, ProtoEncoder().apply {
                string(1, "imu0")
            }.bytes())
        }.bytes()
        writeMessage(CHANNEL_CALIBRATION, 0L, calibrationTime, calibration)
        // Goes through writeStatus, which also sets lastStatusTime, so later status times come
        // after this one.
        writeStatus(nowNs + 2L, 0L, 0L)
    }

    private fun writeStatus(recordTimeNs: Long, droppedFrames: Long, droppedImu: Long) {
        // If the last status was at 5_000_000 ns and the host clock still reads 5_000_000, this
        // message gets 5_000_001.
        val time = recordTimeNs.coerceAtLeast(lastStatusTime + 1L)
        lastStatusTime = time
        val sequence = sequences.getValue(CHANNEL_STATUS)
        val payload = ProtoEncoder().apply {
            message(1, protoHeader(time, 0L, time, sequence, TIME_DOMAIN_HOST))
            uint64(4, droppedFrames)
            uint64(5, droppedImu)
        }.bytes()
        writeMessage(CHANNEL_STATUS, sequence, time, payload)
    }

    /**
     * Every stream config sets field 9 to true and the encoding string "protobuf".
     */
    private fun streamConfig(topic: String, sensorId: String, modality: Int, schemaName: String, expectedRateHz: Double): ByteArray {
        return ProtoEncoder().apply {
            string(1, topic)
            string(2, sensorId)
            int32(3, modality)
            string(4, schemaName)
            string(5, "protobuf")
            double(6, expectedRateHz)
            bool(9, true)
        }.bytes()
    }

    /**
     * Every sensor gets the parent frame "device" and a nested field 7 message whose field 7 is
     * 1.0.
     */
    private fun sensorInfo(sensorId: String, modality: Int, frameId: String): ByteArray {
        return ProtoEncoder().apply {
            string(1, sensorId)
            int32(2, modality)
            string(3, frameId)
            string(4, "device")
            message(7, ProtoEncoder().apply {
                double(7, 1.0)
            }.bytes())
        }.bytes()
    }

    /**
     * Only the sensor id and the default 1072 × 1280 size are filled in.
     */
    private fun cameraIntrinsics(sensorId: String): ByteArray {
        return ProtoEncoder().apply {
            string(1, sensorId)
            int32(3, DEFAULT_CAMERA_WIDTH)
            int32(4, DEFAULT_CAMERA_HEIGHT)
        }.bytes()
    }

    private fun eyeIntrinsics(sensorId: String): ByteArray {
        return ProtoEncoder().apply {
            string(1, sensorId)
            int32(3, 400)
            int32(4, UvcV1Eye.EYE_ROWS)
        }.bytes()
    }

    /**
     * Canonical and record times are raised to at least 1 and the sensor time to at least 0, so
     * the bootstrap messages can pass a sensor time of 0.
     */
    private fun protoHeader(
        canonicalNs: Long,
        sensorNs: Long,
        recordNs: Long,
        sequenceNum: Long,
        timeDomain: Int
    ): ByteArray {
        return ProtoEncoder().apply {
            int64(1, canonicalNs.coerceAtLeast(1L))
            int64(2, sensorNs.coerceAtLeast(0L))
            int64(3, recordNs.coerceAtLeast(1L))
            uint64(4, sequenceNum)
            int32(5, timeDomain)
            int32(6, CLOCK_STATUS_UNSYNCED)
        }.bytes()
    }

    /**
     * MCAP Message record: channel id, sequence, log time, publish time (the same log time), then
     * the payload. The counters and time range are updated only after the record is written.
     */
    private fun writeMessage(channelId: Int, sequence: Long, logTime: Long, data: ByteArray) {
        val record = RecordBody().apply {
            u16(channelId)
            u32(sequence)
            u64(logTime)
            u64(logTime)
            raw(data)
        }.build()
        writeRecord(OP_MESSAGE, record)
        sequences[channelId] = sequence + 1L
        channelCounts[channelId] = channelCounts.getValue(channelId) + 1L
        messageCount++
        if (messageStartTime == 0L || logTime < messageStartTime) {
            messageStartTime = logTime
        }
        if (logTime > messageEndTime) {
            messageEndTime = logTime
        }
    }

    /**
     * Every schema record carries the whole combined descriptor set, not just the messages of its
     * own name.
     */
    private fun writeSchema(schema: SchemaDefinition) {
        writeRecord(OP_SCHEMA, RecordBody().apply {
            u16(schema.id)
            string(schema.name)
            string("protobuf")
            bytes(PROTO_DESCRIPTOR_SET)
        }.build())
    }

    /**
     * The final u32(0) writes the channel's metadata map as empty.
     */
    private fun writeChannel(channel: ChannelDefinition) {
        writeRecord(OP_CHANNEL, RecordBody().apply {
            u16(channel.id)
            u16(channel.schemaId)
            string(channel.topic)
            string("protobuf")
            u32(0)
        }.build())
    }

    /**
     * Statistics record: message count, schema count, channel count, then zero attachment,
     * metadata and chunk counts, the message time range, and the per-channel message counts.
     */
    private fun writeStatistics() {
        val mapEntries = RecordBody().apply {
            channels.forEach { channel ->
                u16(channel.id)
                u64(channelCounts.getValue(channel.id))
            }
        }.build()
        val stats = RecordBody().apply {
            u64(messageCount)
            u16(schemas.size)
            u32(channels.size.toLong())
            u32(0L)
            u32(0L)
            u32(0L)
            u64(messageStartTime)
            u64(messageEndTime)
            bytes(mapEntries)
        }.build()
        writeRecord(OP_STATISTICS, stats)
    }

    /**
     * Summary Offset record: the opcode of one summary group, its start offset and its byte
     * length.
     */
    private fun writeSummaryOffset(groupOpcode: Int, groupStart: Long, groupLength: Long) {
        writeRecord(OP_SUMMARY_OFFSET, RecordBody().apply {
            u8(groupOpcode)
            u64(groupStart)
            u64(groupLength)
        }.build())
    }

    /**
     * Every record is one opcode byte, a u64 body length and the body. OutputStream.write(Int)
     * writes only the low 8 bits of the opcode.
     */
    private fun writeRecord(opcode: Int, body: ByteArray) {
        output.write(opcode)
        output.writeU64(body.size.toLong())
        output.write(body)
    }

    // Uses the device timestamp unless it is missing, goes backwards or jumps implausibly;
    // then steps forward from the previous time instead. A jump right after such a step is taken
    // as the device time again, so the stream resyncs after a missing first timestamp or a pause.
    private fun deviceTimeNs(channelId: Int, timestampUs: Long, previousNs: Long, fallbackDeltaNs: Long): Long {
        // The step is at least 1 µs even if the caller passes a smaller fallback.
        val fallback = fallbackDeltaNs.coerceAtLeast(1_000L)
        // remove returns true only if the previous call on this channel stepped, and it clears the
        // flag either way.
        val stepped = steppedChannels.remove(channelId)
        if (timestampUs <= 0L) {
            steppedChannels += channelId
            // A missing first timestamp gives 1. If the next timestamp is 3_000_000 µs, the delta
            // of 2_999_999_999 ns is over 2 s, but stepped is true, so 3_000_000_000 is accepted.
            return if (previousNs > 0L) previousNs + fallback else 1L
        }
        // Microseconds to nanoseconds. The first valid device time of a stream is taken unchanged.
        val candidate = timestampUs * 1_000L
        if (previousNs <= 0L) {
            return candidate
        }
        val delta = candidate - previousNs
        // The device time is replaced when it runs backwards, jumps more than 2 s from a device
        // time, or arrives sooner than half the fallback step, so each stream's log times only
        // increase. With the camera fallback, a previous time of 1_000_000_000 ns and a
        // timestamp of 1_010_000 µs give a 10 ms delta, which is under 16_666_666, so
        // 1_033_333_333 is used instead.
        return if (delta <= 0L || (delta > 2_000_000_000L && !stepped) || delta < fallback / 2) {
            steppedChannels += channelId
            previousNs + fallback
        } else {
            candidate
        }
    }

    /**
     * Wall-clock milliseconds scaled to nanoseconds, so two calls within one millisecond return
     * the same value.
     */
    private fun hostTimeNs(): Long = System.currentTimeMillis() * 1_000_000L

    companion object {
        /**
         * The same bytes open the file in init and close it in finish.
         */
        private val MCAP_MAGIC = byteArrayOf(
            0x89.toByte(), 0x4d, 0x43, 0x41, 0x50, 0x30, 0x0d, 0x0a
        )
        /**
         * Opcodes of the MCAP record types this writer emits.
         */
        private const val OP_HEADER = 0x01
        private const val OP_FOOTER = 0x02
        private const val OP_SCHEMA = 0x03
        private const val OP_CHANNEL = 0x04
        private const val OP_MESSAGE = 0x05
        private const val OP_DATA_END = 0x0f
        private const val OP_STATISTICS = 0x0b
        private const val OP_SUMMARY_OFFSET = 0x0e

        private const val DEFAULT_CAMERA_WIDTH = 1072
        private const val DEFAULT_CAMERA_HEIGHT = 1280
        /**
         * Steps used when a device time is replaced: 33_333_333 ns is about 1/30 s, 8_333_333 ns
         * about 1/120 s, and 1_000_000 ns is 1 ms.
         */
        private const val FALLBACK_CAMERA_NS = 33_333_333L
        private const val FALLBACK_EYE_NS = 8_333_333L
        private const val FALLBACK_IMU_NS = 1_000_000L
        private const val STANDARD_GRAVITY = 9.80665

        /**
         * Enum numbers written as int32 fields into headers, codec configs, sensor infos and audio
         * formats.
         */
        private const val TIME_DOMAIN_DEVICE = 1
        private const val TIME_DOMAIN_HOST = 5
        private const val CLOCK_STATUS_UNSYNCED = 1
        private const val PIXEL_FORMAT_ENCODED = 1
        private const val CODEC_RAW = 1
        private const val CODEC_H264 = 4
        private const val PIXEL_FORMAT_MONO10 = 6

        private const val MODALITY_CAMERA = 1
        private const val MODALITY_IMU = 2
        private const val MODALITY_AUDIO = 5
        private const val MODALITY_EYE = 4
        private const val AUDIO_ENCODING_PCM_S16LE = 1
        private const val AUDIO_ENCODING_PCM_S32LE = 2

        /**
         * Channel ids used in the Channel and Message records; each maps to one entry of
         * channelDefinitions.
         */
        private const val CHANNEL_MANIFEST = 1
        private const val CHANNEL_CALIBRATION = 2
        private const val CHANNEL_STATUS = 3
        private const val CHANNEL_CAM0 = 4
        private const val CHANNEL_CAM1 = 5
        private const val CHANNEL_IMU = 6
        private const val CHANNEL_AUDIO = 7
        private const val CHANNEL_EYE_LEFT = 8
        private const val CHANNEL_EYE_RIGHT = 9

        private val PROTO_DESCRIPTOR_SET_BASE64 =
            "CqMGCgxjb21tb24ucHJvdG8SEGVnby5yZWNvcmRpbmcudjEiSgoISW5wdXRSZWYSDQoFdG9waWMYASABKAkSFAoMc2VxdWVuY2VfbnVtGAIgASgEEhkKEWNh\nbm9uaWNhbF90aW1lX25zGAMgASgDIv0BCgZIZWFkZXISGQoRY2Fub25pY2FsX3RpbWVfbnMYASABKAMSFgoOc2Vuc29yX3RpbWVfbnMYAiABKAMSFgoOcmVj\nb3JkX3RpbWVfbnMYAyABKAMSFAoMc2VxdWVuY2VfbnVtGAQgASgEEjEKC3RpbWVfZG9tYWluGAUgASgOMhwuZWdvLnJlY29yZGluZy52MS5UaW1lRG9tYWlu\nEjMKDGNsb2NrX3N0YXR1cxgGIAEoDjIdLmVnby5yZWNvcmRpbmcudjEuQ2xvY2tTdGF0dXMSKgoGaW5wdXRzGAcgAygLMhouZWdvLnJlY29yZGluZy52MS5J\nbnB1dFJlZiqXAQoKVGltZURvbWFpbhIbChdUSU1FX0RPTUFJTl9VTlNQRUNJRklFRBAAEhYKElRJTUVfRE9NQUlOX0RFVklDRRABEhMKD1RJTUVfRE9NQUlO\nX1VUQxACEhMKD1RJTUVfRE9NQUlOX1BUUBADEhQKEFRJTUVfRE9NQUlOX0JPT1QQBBIUChBUSU1FX0RPTUFJTl9IT1NUEAUqlAEKC0Nsb2NrU3RhdHVzEhwK\nGENMT0NLX1NUQVRVU19VTlNQRUNJRklFRBAAEhkKFUNMT0NLX1NUQVRVU19VTlNZTkNFRBABEhgKFENMT0NLX1NUQVRVU19TWU5DSU5HEAISFwoTQ0xPQ0tf\nU1RBVFVTX1NZTkNFRBADEhkKFUNMT0NLX1NUQVRVU19IT0xET1ZFUhAEKnwKBUNvZGVjEhUKEUNPREVDX1VOU1BFQ0lGSUVEEAASDQoJQ09ERUNfUkFXEAES\nDgoKQ09ERUNfSlBFRxACEg0KCUNPREVDX1BORxADEg4KCkNPREVDX0gyNjQQBBIOCgpDT0RFQ19IMjY1EAUSDgoKQ09ERUNfWlNURBAGYgZwcm90bzMK0wgK\nDGNhbWVyYS5wcm90bxIQZWdvLnJlY29yZGluZy52MRoMY29tbW9uLnByb3RvIpUCChFDYW1lcmFDb2RlY0NvbmZpZxImCgVjb2RlYxgBIAEoDjIXLmVnby5y\nZWNvcmRpbmcudjEuQ29kZWMSOgoTc291cmNlX3BpeGVsX2Zvcm1hdBgCIAEoDjIdLmVnby5yZWNvcmRpbmcudjEuUGl4ZWxGb3JtYXQSDQoFd2lkdGgYAyAB\nKA0SDgoGaGVpZ2h0GAQgASgNEgsKA2ZwcxgFIAEoARIbChNhdmVyYWdlX2JpdHJhdGVfYnBzGAYgASgNEhgKEHBlYWtfYml0cmF0ZV9icHMYByABKA0SEAoI\nZ29wX3NpemUYCCABKA0SEAoIa2V5ZnJhbWUYCSABKAgSFQoNY29kZWNfcHJvZmlsZRgKIAEoCSLzAgoWQ2FtZXJhRXhwb3N1cmVNZXRhZGF0YRIeChZleHBv\nc3VyZV9zdGFydF90aW1lX25zGAEgASgDEhwKFGV4cG9zdXJlX21pZF90aW1lX25zGAIgASgDEhwKFGV4cG9zdXJlX2VuZF90aW1lX25zGAMgASgDEhwKFGV4\ncG9zdXJlX2R1cmF0aW9uX25zGAQgASgNEhMKC2FuYWxvZ19nYWluGAUgASgBEhQKDGRpZ2l0YWxfZ2FpbhgGIAEoARIcChR3aGl0ZV9iYWxhbmNlX3JfZ2Fp\nbhgHIAEoARIcChR3aGl0ZV9iYWxhbmNlX2dfZ2FpbhgIIAEoARIcChR3aGl0ZV9iYWxhbmNlX2JfZ2FpbhgJIAEoARIZChF3aGl0ZV9iYWxhbmNlX2NjdBgK\nIAEoDRIcChRhdXRvX2V4cG9zdXJlX2xvY2tlZBgLIAEoCBIhChlhdXRvX3doaXRlX2JhbGFuY2VfbG9ja2VkGAwgASgIIs4BChFFbmNvZGVkSW1hZ2VGcmFt\nZRIoCgZoZWFkZXIYASABKAsyGC5lZ28ucmVjb3JkaW5nLnYxLkhlYWRlchIyCgVjb2RlYxgCIAEoCzIjLmVnby5yZWNvcmRpbmcudjEuQ2FtZXJhQ29kZWND\nb25maWcSOgoIZXhwb3N1cmUYAyABKAsyKC5lZ28ucmVjb3JkaW5nLnYxLkNhbWVyYUV4cG9zdXJlTWV0YWRhdGESDAoEZGF0YRgEIAEoDBIRCglkYXRhX3Np\nemUYBSABKA0quwEKC1BpeGVsRm9ybWF0EhwKGFBJWEVMX0ZPUk1BVF9VTlNQRUNJRklFRBAAEhgKFFBJWEVMX0ZPUk1BVF9FTkNPREVEEAESFQoRUElYRUxf\nRk9STUFUX1JHQjgQAhIVChFQSVhFTF9GT1JNQVRfQkdSOBADEhUKEVBJWEVMX0ZPUk1BVF9OVjEyEAQSFgoSUElYRUxfRk9STUFUX01PTk84EAUSFwoTUElY\nRUxfRk9STUFUX01PTk8xMBAGYgZwcm90bzMKsAMKCWltdS5wcm90bxIQZWdvLnJlY29yZGluZy52MRoMY29tbW9uLnByb3RvIu8BCglJbXVTYW1wbGUSGQoR\nY2Fub25pY2FsX3RpbWVfbnMYASABKAMSFgoOc2Vuc29yX3RpbWVfbnMYAiABKAMSFAoMc2VxdWVuY2VfbnVtGAMgASgEEhQKDGd5cm9feF9yYWRfcxgEIAEo\nARIUCgxneXJvX3lfcmFkX3MYBSABKAESFAoMZ3lyb196X3JhZF9zGAYgASgBEhQKDGFjY2VsX3hfbV9zMhgHIAEoARIUCgxhY2NlbF95X21fczIYCCABKAES\nFAoMYWNjZWxfel9tX3MyGAkgASgBEhUKDXRlbXBlcmF0dXJlX2MYCiABKAEiiAEKCEltdUJhdGNoEigKBmhlYWRlchgBIAEoCzIYLmVnby5yZWNvcmRpbmcu\ndjEuSGVhZGVyEiwKB3NhbXBsZXMYAiADKAsyGy5lZ28ucmVjb3JkaW5nLnYxLkltdVNhbXBsZRIkChxkcm9wcGVkX3NhbXBsZXNfYmVmb3JlX2JhdGNoGAMg\nASgNYgZwcm90bzMK1QoKEWNhbGlicmF0aW9uLnByb3RvEhBlZ28ucmVjb3JkaW5nLnYxGgxjb21tb24ucHJvdG8iXwoJVHJhbnNmb3JtEgoKAnR4GAEgASgB\nEgoKAnR5GAIgASgBEgoKAnR6GAMgASgBEgoKAnF4GAQgASgBEgoKAnF5GAUgASgBEgoKAnF6GAYgASgBEgoKAnF3GAcgASgBIusBCgpTZW5zb3JJbmZvEhEK\nCXNlbnNvcl9pZBgBIAEoCRIyCghtb2RhbGl0eRgCIAEoDjIgLmVnby5yZWNvcmRpbmcudjEuU2Vuc29yTW9kYWxpdHkSEAoIZnJhbWVfaWQYAyABKAkSFwoP\ncGFyZW50X2ZyYW1lX2lkGAQgASgJEg0KBW1vZGVsGAUgASgJEg4KBnNlcmlhbBgGIAEoCRI0Cg90X3BhcmVudF9zZW5zb3IYByABKAsyGy5lZ28ucmVjb3Jk\naW5nLnYxLlRyYW5zZm9ybRIWCg50aW1lX29mZnNldF9ucxgIIAEoAyK6AQoQQ2FtZXJhSW50cmluc2ljcxIRCglzZW5zb3JfaWQYASABKAkSMwoMY2FtZXJh\nX21vZGVsGAIgASgOMh0uZWdvLnJlY29yZGluZy52MS5DYW1lcmFNb2RlbBINCgV3aWR0aBgDIAEoDRIOCgZoZWlnaHQYBCABKA0SEgoKcGFyYW1ldGVycxgF\nIAMoARISCgpkaXN0b3J0aW9uGAYgAygBEhcKD3JlYWRvdXRfdGltZV9ucxgHIAEoASKDAQoOSW11Q2FsaWJyYXRpb24SEQoJc2Vuc29yX2lkGAEgASgJEhoK\nEmd5cm9fbm9pc2VfZGVuc2l0eRgCIAMoARIbChNhY2NlbF9ub2lzZV9kZW5zaXR5GAMgAygBEhEKCWd5cm9fYmlhcxgEIAMoARISCgphY2NlbF9iaWFzGAUg\nAygBIqgCChFEZXZpY2VDYWxpYnJhdGlvbhIoCgZoZWFkZXIYASABKAsyGC5lZ28ucmVjb3JkaW5nLnYxLkhlYWRlchIRCglkZXZpY2VfaWQYAiABKAkSFQoN\nZGV2aWNlX3NlcmlhbBgDIAEoCRIWCg5jYWxpYnJhdGlvbl9pZBgEIAEoCRItCgdzZW5zb3JzGAUgAygLMhwuZWdvLnJlY29yZGluZy52MS5TZW5zb3JJbmZv\nEj0KEWNhbWVyYV9pbnRyaW5zaWNzGAYgAygLMiIuZWdvLnJlY29yZGluZy52MS5DYW1lcmFJbnRyaW5zaWNzEjkKD2ltdV9jYWxpYnJhdGlvbhgHIAMoCzIg\nLmVnby5yZWNvcmRpbmcudjEuSW11Q2FsaWJyYXRpb24qtwEKDlNlbnNvck1vZGFsaXR5Eh8KG1NFTlNPUl9NT0RBTElUWV9VTlNQRUNJRklFRBAAEhoKFlNF\nTlNPUl9NT0RBTElUWV9DQU1FUkEQARIXChNTRU5TT1JfTU9EQUxJVFlfSU1VEAISGQoVU0VOU09SX01PREFMSVRZX0xJREFSEAMSFwoTU0VOU09SX01PREFM\nSVRZX0VZRRAEEhsKF1NFTlNPUl9NT0RBTElUWV9UQUNUSUxFEAUqoAEKC0NhbWVyYU1vZGVsEhwKGENBTUVSQV9NT0RFTF9VTlNQRUNJRklFRBAAEhgKFENB\nTUVSQV9NT0RFTF9QSU5IT0xFEAESGAoUQ0FNRVJBX01PREVMX0ZJU0hFWUUQAhIfChtDQU1FUkFfTU9ERUxfS0FOTkFMQV9CUkFORFQQAxIeChpDQU1FUkFf\nTU9ERUxfRE9VQkxFX1NQSEVSRRAEYgZwcm90bzMK8AYKDXNlc3Npb24ucHJvdG8SEGVnby5yZWNvcmRpbmcudjEaDGNvbW1vbi5wcm90bxoRY2FsaWJyYXRp\nb24ucHJvdG8i7gEKDFN0cmVhbUNvbmZpZxINCgV0b3BpYxgBIAEoCRIRCglzZW5zb3JfaWQYAiABKAkSMgoIbW9kYWxpdHkYAyABKA4yIC5lZ28ucmVjb3Jk\naW5nLnYxLlNlbnNvck1vZGFsaXR5EhMKC3NjaGVtYV9uYW1lGAQgASgJEhAKCGVuY29kaW5nGAUgASgJEhgKEGV4cGVjdGVkX3JhdGVfaHoYBiABKAESGwoT\nYXZlcmFnZV9iaXRyYXRlX2JwcxgHIAEoDRIYChBwZWFrX2JpdHJhdGVfYnBzGAggASgNEhAKCHJlcXVpcmVkGAkgASgIIo4CCg9TZXNzaW9uTWFuaWZlc3QS\nKAoGaGVhZGVyGAEgASgLMhguZWdvLnJlY29yZGluZy52MS5IZWFkZXISEgoKc2Vzc2lvbl9pZBgCIAEoCRIZChFyZWNvcmRpbmdfcHJvZmlsZRgDIAEoCRIR\nCglkZXZpY2VfaWQYBCABKAkSFQoNZGV2aWNlX3NlcmlhbBgFIAEoCRIVCg1yZWNvcmRlcl9uYW1lGAYgASgJEhgKEHJlY29yZGVyX3ZlcnNpb24YByABKAkS\nLwoHc3RyZWFtcxgIIAMoCzIeLmVnby5yZWNvcmRpbmcudjEuU3RyZWFtQ29uZmlnEhYKDmNhbGlicmF0aW9uX2lkGAkgASgJIqECCgxEZXZpY2VTdGF0dXMS\nKAoGaGVhZGVyGAEgASgLMhguZWdvLnJlY29yZGluZy52MS5IZWFkZXISFwoPYmF0dGVyeV9wZXJjZW50GAIgASgBEhUKDXRlbXBlcmF0dXJlX2MYAyABKAES\nHAoUZHJvcHBlZF9mcmFtZXNfdG90YWwYBCABKA0SIQoZZHJvcHBlZF9pbXVfc2FtcGxlc190b3RhbBgFIAEoDRIfChd3cml0ZXJfcXVldWVfZmlsbF9yYXRp\nbxgGIAEoARIgChhlbmNvZGVyX3F1ZXVlX2ZpbGxfcmF0aW8YByABKAESGAoQd3JpdGVfbGF0ZW5jeV9ucxgIIAEoAxIZChFlbmNvZGVfbGF0ZW5jeV9ucxgJ\nIAEoA2IGcHJvdG8z"

        /**
         * A FileDescriptorSet of audio.proto alone: ego.recording.v1.AudioSampleBatch, its
         * AudioFormat and AudioEncoding. Appended to the set above, it adds one more file.
         */
        private val AUDIO_DESCRIPTOR_SET_BASE64 =
            "Ct8DCgthdWRpby5wcm90bxIQZWdvLnJlY29yZGluZy52MRoMY29tbW9uLnByb3RvIpUBCgtBdWRpb0Zvcm1hdBIWCg5zYW1wbGVfcmF0ZV9oehgBIAEoDRIQ\nCghjaGFubmVscxgCIAEoDRIXCg9iaXRzX3Blcl9zYW1wbGUYAyABKA0SMQoIZW5jb2RpbmcYBCABKA4yHy5lZ28ucmVjb3JkaW5nLnYxLkF1ZGlvRW5jb2Rp\nbmcSEAoIbWljX21hc2sYBSABKA0iogEKEEF1ZGlvU2FtcGxlQmF0Y2gSKAoGaGVhZGVyGAEgASgLMhguZWdvLnJlY29yZGluZy52MS5IZWFkZXISLQoGZm9y\nbWF0GAIgASgLMh0uZWdvLnJlY29yZGluZy52MS5BdWRpb0Zvcm1hdBIMCgRkYXRhGAMgASgMEhQKDHNhbXBsZV9jb3VudBgEIAEoDRIRCglkYXRhX3NpemUY\nBSABKA0qawoNQXVkaW9FbmNvZGluZxIeChpBVURJT19FTkNPRElOR19VTlNQRUNJRklFRBAAEhwKGEFVRElPX0VOQ09ESU5HX1BDTV9TMTZMRRABEhwKGEFV\nRElPX0VOQ09ESU5HX1BDTV9TMzJMRRACYgZwcm90bzM="

        /**
         * Decoded once, on the first writeSchema call in init; the same bytes are then reused for
         * the summary copies.
         */
        private val PROTO_DESCRIPTOR_SET: ByteArray by lazy {
            decodeBase64(PROTO_DESCRIPTOR_SET_BASE64) + decodeBase64(AUDIO_DESCRIPTOR_SET_BASE64)
        }

        /**
         * Schema ids 1 to 6 are the schemaId values referenced by channelDefinitions.
         */
        private fun schemaDefinitions(): List<SchemaDefinition> {
            return listOf(
                SchemaDefinition(1, "ego.recording.v1.SessionManifest"),
                SchemaDefinition(2, "ego.recording.v1.DeviceCalibration"),
                SchemaDefinition(3, "ego.recording.v1.DeviceStatus"),
                SchemaDefinition(4, "ego.recording.v1.EncodedImageFrame"),
                SchemaDefinition(5, "ego.recording.v1.ImuBatch"),
                SchemaDefinition(6, "ego.recording.v1.AudioSampleBatch")
            )
        }

        /**
         * Both camera channels and both eye channels share schema 4, so they use one message type
         * and are told apart only by channel id and topic.
         */
        private fun channelDefinitions(): List<ChannelDefinition> {
            return listOf(
                ChannelDefinition(CHANNEL_MANIFEST, 1, "/ego/session/manifest"),
                ChannelDefinition(CHANNEL_CALIBRATION, 2, "/ego/calibration/device"),
                ChannelDefinition(CHANNEL_STATUS, 3, "/ego/device/status"),
                ChannelDefinition(CHANNEL_CAM0, 4, "/ego/camera/cam0/encoded"),
                ChannelDefinition(CHANNEL_CAM1, 4, "/ego/camera/cam1/encoded"),
                ChannelDefinition(CHANNEL_IMU, 5, "/ego/imu/imu0/samples"),
                ChannelDefinition(CHANNEL_AUDIO, 6, "/ego/audio/mic0/samples"),
                ChannelDefinition(CHANNEL_EYE_LEFT, 4, "/ego/eye/eye_left/encoded"),
                ChannelDefinition(CHANNEL_EYE_RIGHT, 4, "/ego/eye/eye_right/encoded")
            )
        }
    }
}
