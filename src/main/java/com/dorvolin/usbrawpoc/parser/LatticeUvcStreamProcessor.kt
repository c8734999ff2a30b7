/*
 * Splits two USB byte streams into recorded and forwarded outputs. Cam0 frames carry a block of
 * IMU packets near the end of the payload and a pair of raw10 eye images. Cam1 frames have their
 * valid payload fed to an OST packet parser; packets are deduplicated by sequence, then routed to
 * per-camera H.264 access-unit assemblers or to PCM handling. Each feed method holds its own
 * camera lock, so the two streams can be fed from separate threads, while every shared counter
 * lives under statsLock. publishStats sends at most one snapshot per 500 ms, and finish bypasses
 * that limit.
 */
package com.dorvolin.usbrawpoc.parser

import com.dorvolin.usbrawpoc.capture.CapturePipelineMetrics
import kotlin.math.max

/**
 * Routes the cam0/cam1 bulk UVC streams into IMU, eye, OST video and audio outputs,
 * recording them through [writer] and forwarding them to [sink].
 */
class LatticeUvcStreamProcessor(
    private val writer: LatticeSessionSink,
    private val sink: LatticeStreamSink,
    private val metrics: CapturePipelineMetrics? = null,
) {

    /**
     * Fed only from onCam1Frame, so its packet and error callbacks run on the cam1 path.
     */
    private val ostParser = OstStreamParser(::onOstPacket, ::onOstError)
    /**
     * Decides per packet sequence whether a packet is new; its duplicate and lost counts go into
     * every stats snapshot.
     */
    private val deduper = OstSequenceDeduper()
    /**
     * Keyed by the camera id in OST camera packets; entries are created on first sight and never
     * removed.
     */
    private val cameraAssemblers = mutableMapOf<Int, CameraAccessUnitAssembler>()
    /**
     * Completed cam0 frames are handed to onCam0Frame, and cam1 frames below to onCam1Frame.
     */
    private val cam0Frames = UvcFrameAssembler(::onCam0Frame)
    private val cam1Frames = UvcFrameAssembler(::onCam1Frame)
    private val cam0Lock = Any()
    private val cam1Lock = Any()
    private val statsLock = Any()

    /**
     * These counters, and lastStatsAtMs, are read and written only under statsLock.
     */
    private var cam0UvcFrames = 0L
    private var cam1UvcFrames = 0L
    private var cam0AccessUnits = 0L
    private var cam1AccessUnits = 0L
    private var audioPcmBytes = 0L
    private var imuSamplesParsed = 0L
    private var imuPacketsMissed = 0L
    private var eyeLeftFrames = 0L
    private var eyeRightFrames = 0L
    private var lastStatsAtMs = 0L
    /**
     * Touched only from onCam0Frame, which runs on the cam0 path.
     */
    private var lastEyeUiAtMs = 0L

    /**
     * The cam0 lock serialises every use of cam0Frames, so a frame split across calls is rebuilt
     * in order.
     */
    fun onCam0Bytes(buffer: ByteArray, length: Int) {
        synchronized(cam0Lock) {
            cam0Frames.feed(buffer, length)
        }
    }

    fun onCam1Bytes(buffer: ByteArray, length: Int) {
        synchronized(cam1Lock) {
            // Times the whole feed call; e.g. 2_500_000 ns elapsed is reported as 2500 µs.
            val t0 = System.nanoTime()
            cam1Frames.feed(buffer, length)
            metrics?.noteParseUs((System.nanoTime() - t0) / 1000L)
        }
    }

    /** Publishes the final stats regardless of the publish interval. */
    fun finish() {
        // JVM monitors are reentrant, so publishStats can take statsLock again inside this block.
        synchronized(statsLock) {
            publishStats(force = true)
        }
    }

    /**
     * IMU and eye parsing run outside statsLock; only the counter updates take it.
     */
    private fun onCam0Frame(frame: ByteArray, frameOffset: Int, frameLength: Int) {
        val imuSamples = parseImuFrame(frame, frameOffset, frameLength)
        val eyePair = UvcV1Eye.parseFrame(frame, frameOffset, frameLength)
        // Yields true on the 1st miss and then on the 120th, 240th and so on, which limits the
        // diagnostic to a trickle.
        val logImuMiss = synchronized(statsLock) {
            cam0UvcFrames += 1L
            if (imuSamples.isEmpty()) {
                imuPacketsMissed += 1
                imuPacketsMissed == 1L || imuPacketsMissed % 120L == 0L
            } else {
                imuSamplesParsed += imuSamples.size
                false
            }
        }
        // peekWord indexes the frame directly, so the diagnostic is only built for full-size
        // payloads. It prints the two bytes at both candidate IMU offsets in bridged and raw
        // order, to compare against the expected magic.
        if (logImuMiss && frameLength == UVC_PAYLOAD_BYTES && frameOffset >= 0) {
            sink.onStreamError(
                "IMU parse miss: " +
                    "bridge@${IMU_OFFSET_V1}=${peekWord(frame, frameOffset, bridge = true, IMU_OFFSET_V1)} " +
                    "bridge@${IMU_OFFSET_LEGACY}=${peekWord(frame, frameOffset, bridge = true, IMU_OFFSET_LEGACY)} " +
                    "raw@${IMU_OFFSET_V1}=${peekWord(frame, frameOffset, bridge = false, IMU_OFFSET_V1)} " +
                    "raw@${IMU_OFFSET_LEGACY}=${peekWord(frame, frameOffset, bridge = false, IMU_OFFSET_LEGACY)} (want eeff)",
            )
        }
        if (imuSamples.isNotEmpty()) {
            writer.writeImuSamples(imuSamples)
            sink.onImuSamples(imuSamples)
        }
        if (eyePair != null) {
            val leftOk = UvcV1Eye.hasSignal(eyePair.leftRaw10)
            val rightOk = UvcV1Eye.hasSignal(eyePair.rightRaw10)
            val left = LatticeEyeFrame(
                eyeIndex = 0,
                label = "eye_left",
                packedRaw10 = eyePair.leftRaw10,
                timestampUs = eyePair.header.cameraTimestampUs,
                frameIndex = eyePair.header.frameIndex,
                hasSignal = leftOk,
            )
            val right = LatticeEyeFrame(
                eyeIndex = 1,
                label = "eye_right",
                packedRaw10 = eyePair.rightRaw10,
                timestampUs = eyePair.header.cameraTimestampUs,
                frameIndex = eyePair.header.frameIndex,
                hasSignal = rightOk,
            )
            // Both eyes are recorded as soon as either has signal, which keeps left and right
            // paired on disk; each per-eye counter counts only frames with signal.
            if (leftOk || rightOk) {
                writer.writeEyeRaw10(
                    left.eyeIndex,
                    left.packedRaw10,
                    left.timestampUs,
                    left.frameIndex,
                )
                writer.writeEyeRaw10(
                    right.eyeIndex,
                    right.packedRaw10,
                    right.timestampUs,
                    right.frameIndex,
                )
                synchronized(statsLock) {
                    if (leftOk) eyeLeftFrames += 1L
                    if (rightOk) eyeRightFrames += 1L
                }
            }
            // Passes roughly 15 pairs per second to the UI; e.g. frames at 0, 33 and 66 ms after a
            // send forward only the 66 ms one. Pairs go out whatever their signal flags.
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastEyeUiAtMs >= 66L) {
                lastEyeUiAtMs = nowMs
                sink.onEyeFrames(listOf(left, right))
            }
        }
        publishStats()
    }

    private fun onCam1Frame(frame: ByteArray, frameOffset: Int, frameLength: Int) {
        synchronized(statsLock) {
            cam1UvcFrames += 1L
        }
        // Only the valid payload bytes reach the OST parser; a length of zero or less feeds
        // nothing.
        val payloadLength = uvcValidPayloadLength(frame, frameOffset, frameLength)
        if (payloadLength > 0) {
            ostParser.feed(frame, frameOffset, payloadLength)
        }
        publishStats()
    }

    private fun onOstPacket(packet: OstPacket) {
        if (!deduper.accept(packet.sequence)) {
            // Rejected packets still publish, so duplicate counts keep reaching the sink.
            publishStats()
            return
        }

        // Recorded before type dispatch, so packets that later return early, or have another type,
        // are still kept raw.
        writer.writeOstPacket(packet.raw)

        when (packet.type) {
            OstStreamParser.TYPE_CAMERA -> {
                // These early returns, like the assembler's below and the audio one further down,
                // skip the publishStats call at the end of this method.
                val camera = packet.camera ?: return
                val cameraId = camera.cameraId
                // snapshot iterates the map on whichever thread publishes, so it grows only under
                // statsLock.
                val assembler = synchronized(statsLock) {
                    cameraAssemblers.getOrPut(cameraId) {
                        CameraAccessUnitAssembler()
                    }
                }
                // Null until the assembler holds a complete access unit.
                val unit = assembler.push(packet) ?: return
                writer.writeH264AccessUnit(
                    cameraId = cameraId,
                    payload = unit.payload,
                    frameWidth = unit.width,
                    frameHeight = unit.height,
                    frameSequence = unit.frameSequence,
                    timestampUs = unit.timestampUs,
                    isIdr = unit.isKeyFrame,
                )
                // Only ids 0 and 1 are counted; other ids are still written and forwarded.
                when (cameraId) {
                    0 -> synchronized(statsLock) { cam0AccessUnits += 1L }
                    1 -> synchronized(statsLock) { cam1AccessUnits += 1L }
                }
                sink.onH264AccessUnit(
                    cameraId = cameraId,
                    payload = unit.payload,
                    frameWidth = unit.width,
                    frameHeight = unit.height,
                    frameSequence = unit.frameSequence,
                    timestampUs = unit.timestampUs,
                    isIdr = unit.isKeyFrame,
                )
            }

            OstStreamParser.TYPE_AUDIO -> {
                val audio = packet.audio
                val sampleRate = audio?.sampleRate?.takeIf { it > 0 } ?: DEFAULT_AUDIO_RATE
                // channels is at least 1, so bytesPerFrame below is at least 1 and the divisions
                // cannot divide by zero.
                val channels = max(audio?.channels ?: DEFAULT_AUDIO_CHANNELS, 1)
                val bits = audio?.bits ?: DEFAULT_AUDIO_BITS
                val micMask = audio?.micMask ?: 0
                // E.g. 16 bits and 2 channels give 4 bytes per frame; widths under 8 bits count as
                // 1 byte.
                val bytesPerFrame = max(1, bits / 8) * channels
                val pcm = packet.payload
                // Keep only the frames announced by sampleCount, or every whole frame when it is missing.
                val sampleCount = audio?.sampleCount?.takeIf { it > 0 }
                    ?: if (bytesPerFrame > 0) pcm.size / bytesPerFrame else 0
                // E.g. a 642-byte payload with 4-byte frames and no sampleCount keeps 160 frames
                // (640 bytes). An announced count of 200 (800 bytes) is clamped to the same 640.
                val pcmByteLength = (sampleCount * bytesPerFrame).coerceIn(0, pcm.size / bytesPerFrame * bytesPerFrame)
                if (pcmByteLength <= 0) return
                // Copies only when trimming is needed; otherwise the packet's own array is passed
                // on.
                val trimmedPcm = if (pcmByteLength == pcm.size) pcm else pcm.copyOf(pcmByteLength)

                writer.writePcm(
                    pcm = trimmedPcm,
                    sampleRate = sampleRate,
                    channels = channels,
                    bitsPerSample = bits,
                    timestampUs = packet.timestampUs,
                    micMask = micMask,
                )
                synchronized(statsLock) {
                    audioPcmBytes += trimmedPcm.size
                }

                // Only 16-bit PCM is converted and forwarded to the sink; other widths are
                // recorded only.
                if (bits == 16) {
                    val samples = pcm16ToFloat(trimmedPcm)
                    // Samples are interleaved, and only the first two channels are split out. E.g.
                    // with 4 channels, frame i takes samples[4i] and samples[4i+1].
                    if (channels >= 2 && samples.size >= 2) {
                        val frames = samples.size / channels
                        val mic0 = FloatArray(frames)
                        val mic1 = FloatArray(frames)
                        for (i in 0 until frames) {
                            val base = i * channels
                            mic0[i] = samples[base]
                            mic1[i] = samples[base + 1]
                        }
                        sink.onPcmSamples(STREAM_AUDIO_MIC0, mic0, sampleRate)
                        sink.onPcmSamples(STREAM_AUDIO_MIC1, mic1, sampleRate)
                    } else {
                        // Mono goes to MIC1 when the mask sets bit 1 without bit 0 (e.g. mask 2)
                        // or the packet's streamId is 1. Masks 0, 1 and 3 otherwise go to MIC0.
                        val micStreamId = if (((micMask and 2) != 0 && (micMask and 1) == 0) || packet.streamId == 1) {
                            STREAM_AUDIO_MIC1
                        } else {
                            STREAM_AUDIO_MIC0
                        }
                        sink.onPcmSamples(micStreamId, samples, sampleRate)
                    }
                }
            }
        }
        publishStats()
    }

    private fun onOstError(message: String) {
        // Reports while errorCount is at most 5 and then at each multiple of 100, e.g. 1–5, 100,
        // 200.
        if (ostParser.errorCount <= 5L || ostParser.errorCount % 100L == 0L) {
            sink.onStreamError(message)
        }
        publishStats()
    }

    /**
     * Dropped access units are summed over all assemblers under statsLock, the same lock that
     * guards map growth.
     */
    private fun snapshot(): LatticeStreamStats = synchronized(statsLock) {
        var dropped = 0L
        for (assembler in cameraAssemblers.values) {
            dropped += assembler.droppedAccessUnits
        }
        LatticeStreamStats(
            cam0UvcFrames,
            cam1UvcFrames,
            ostParser.packetCount,
            ostParser.errorCount,
            deduper.duplicatePackets,
            deduper.lostPackets,
            cam0AccessUnits,
            cam1AccessUnits,
            dropped,
            audioPcmBytes,
            imuSamplesParsed,
            imuPacketsMissed,
            eyeLeftFrames,
            eyeRightFrames,
        )
    }

    /**
     * Checking and stamping the time under one lock means only one of two racing callers publishes
     * in a window. The snapshot is taken afterwards and sent to the writer, then to the sink.
     */
    private fun publishStats(force: Boolean = false) {
        val now = System.currentTimeMillis()
        synchronized(statsLock) {
            if (!force && now - lastStatsAtMs < 500L) return
            lastStatsAtMs = now
        }
        val stats = snapshot()
        writer.updateProtocolStats(stats)
        sink.onStreamStats(stats)
    }

    /**
     * Parses the IMU block of a cam0 payload. Tries the bridged byte order (`index xor 3`) first,
     * then the raw order.
     */
    private fun parseImuFrame(
        wireFrame: ByteArray,
        frameOffset: Int,
        frameLength: Int,
    ): List<LatticeImuSample> {
        // Only an exact full-size payload lying inside the array is parsed; anything else returns
        // empty and counts as an IMU miss.
        if (frameLength != UVC_PAYLOAD_BYTES || frameOffset < 0 || frameOffset + frameLength > wireFrame.size) {
            return emptyList()
        }
        // Bridged order is tried first, and raw order only when it yields no sample.
        val samples = parseImuFrameWithEndian(wireFrame, frameOffset, bridge = true)
        return if (samples.isNotEmpty()) {
            samples
        } else {
            parseImuFrameWithEndian(wireFrame, frameOffset, bridge = false)
        }
    }

    private fun parseImuFrameWithEndian(
        wireFrame: ByteArray,
        frameOffset: Int,
        bridge: Boolean,
    ): List<LatticeImuSample> {
        // The V1 offset wins unless it lacks the magic and the legacy offset, 4 bytes later, has
        // it.
        var imuStart = IMU_OFFSET_V1
        if (!magicAt(bridge, wireFrame, frameOffset, IMU_OFFSET_V1) &&
            magicAt(bridge, wireFrame, frameOffset, IMU_OFFSET_LEGACY)
        ) {
            imuStart = IMU_OFFSET_LEGACY
        }
        if (!magicAt(bridge, wireFrame, frameOffset, imuStart)) {
            return emptyList()
        }

        // The host sequence and frame timestamp come from the payload start and are copied into
        // every sample of this frame.
        val hostSeq = u32leAt(bridge, wireFrame, frameOffset, 0)
        val frameTimestampUs = u64leAt(bridge, wireFrame, frameOffset, 4)
        val samples = ArrayList<LatticeImuSample>(IMU_PACKET_COUNT)

        // At either offset four 26-byte packets fit: the legacy start 0x071498 plus 104 ends
        // exactly at 0x071500. The loop stops at the first slot without the magic.
        for (slot in 0 until IMU_PACKET_COUNT) {
            val relative = imuStart + slot * IMU_PACKET_BYTES
            if (relative + IMU_PACKET_BYTES > UVC_PAYLOAD_BYTES) break
            if (!magicAt(bridge, wireFrame, frameOffset, relative)) break

            // Packet layout is magic 0–1, big-endian timestamp 2–9, then little-endian accel
            // 10–15, gyro 16–21, temperature 22–23 and flush word 24–25.
            val sampleTimestampUs = u64beAt(bridge, wireFrame, frameOffset, relative + 2)
            val ax16 = s16leAt(bridge, wireFrame, frameOffset, relative + 10)
            val ay16 = s16leAt(bridge, wireFrame, frameOffset, relative + 12)
            val az16 = s16leAt(bridge, wireFrame, frameOffset, relative + 14)
            val gx16 = s16leAt(bridge, wireFrame, frameOffset, relative + 16)
            val gy16 = s16leAt(bridge, wireFrame, frameOffset, relative + 18)
            val gz16 = s16leAt(bridge, wireFrame, frameOffset, relative + 20)
            val tempRaw = u16leAt(bridge, wireFrame, frameOffset, relative + 22)
            val flushWord = u16leAt(bridge, wireFrame, frameOffset, relative + 24)

            // E.g. raw accel 8192 gives 1.0 and raw gyro 1000 about 30.52. Temperature raw 0x0109
            // gives flushBit 1 and 264 / 132.48 + 25 ≈ 26.99.
            samples += LatticeImuSample(
                timestampUs = sampleTimestampUs,
                accelX = ax16 * ACCEL_SCALE,
                accelY = ay16 * ACCEL_SCALE,
                accelZ = az16 * ACCEL_SCALE,
                gyroX = gx16 * GYRO_SCALE,
                gyroY = gy16 * GYRO_SCALE,
                gyroZ = gz16 * GYRO_SCALE,
                temperatureC = ((tempRaw and 0xFFFE).toShort().toFloat() / TEMP_SCALE) + TEMP_OFFSET,
                hostSeq = hostSeq,
                frameTimestampUs = frameTimestampUs,
                packetIndexInFrame = slot,
                flushBit = tempRaw and 0x0001,
                flushWord = flushWord,
            )
        }
        return samples
    }

    /**
     * Bridged order reverses bytes inside each 4-byte group: xor 3 maps 0↔3 and 1↔2. There is no
     * bounds check, so callers keep index inside the payload.
     */
    private fun byteAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Int {
        val actual = if (bridge) index xor 3 else index
        return bytes[base + actual].toInt() and 0xFF
    }

    private fun u16leAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Int {
        // Bytes are combined at logical indexes, so the bridge swap applies to each byte
        // separately.
        return byteAt(bridge, bytes, base, index) or (byteAt(bridge, bytes, base, index + 1) shl 8)
    }

    private fun s16leAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Int {
        // Sign-extends the 16-bit value, e.g. 0xFFFF becomes -1.
        return u16leAt(bridge, bytes, base, index).toShort().toInt()
    }

    /**
     * Returned as Long so a value above 0x7FFFFFFF stays positive.
     */
    private fun u32leAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Long {
        return byteAt(bridge, bytes, base, index).toLong() or
            (byteAt(bridge, bytes, base, index + 1).toLong() shl 8) or
            (byteAt(bridge, bytes, base, index + 2).toLong() shl 16) or
            (byteAt(bridge, bytes, base, index + 3).toLong() shl 24)
    }

    /**
     * A set top bit makes the result negative as a Long.
     */
    private fun u64leAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Long {
        var value = 0L
        for (i in 0 until 8) {
            value = value or (byteAt(bridge, bytes, base, index + i).toLong() shl (i * 8))
        }
        return value
    }

    /**
     * Big-endian: each earlier byte ends up more significant.
     */
    private fun u64beAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Long {
        var value = 0L
        for (i in 0 until 8) {
            value = value shl 8
            value = value or byteAt(bridge, bytes, base, index + i).toLong()
        }
        return value
    }

    private fun magicAt(bridge: Boolean, bytes: ByteArray, base: Int, index: Int): Boolean {
        // The packet magic is byte 0xEE followed by 0xFF in logical order.
        return byteAt(bridge, bytes, base, index) == 0xEE && byteAt(bridge, bytes, base, index + 1) == 0xFF
    }

    companion object {
        private const val DEFAULT_AUDIO_RATE = 16_000
        private const val DEFAULT_AUDIO_CHANNELS = 2
        private const val DEFAULT_AUDIO_BITS = 16
        /**
         * Public; IMU parsing and the miss diagnostic require exactly this frame length.
         */
        const val UVC_PAYLOAD_BYTES = 0x071500
        const val UVC_ON_WIRE_BYTES = 0x071502
        private const val IMU_OFFSET_V1 = 0x071494
        private const val IMU_OFFSET_LEGACY = 0x071498
        private const val IMU_PACKET_BYTES = 0x1A
        private const val IMU_PACKET_COUNT = 4
        private const val ACCEL_SCALE = 1f / 8192f
        private const val GYRO_SCALE = 0.030517578f
        private const val TEMP_SCALE = 132.48f
        private const val TEMP_OFFSET = 25.0f
        private const val STREAM_AUDIO_MIC0 = 33
        private const val STREAM_AUDIO_MIC1 = 34

        /**
         * Formats two bytes in logical order with the same xor 3 swap as byteAt when bridged, so
         * "eeff" means the magic is present there.
         */
        private fun peekWord(payload: ByteArray, payloadOffset: Int, bridge: Boolean, offset: Int): String {
            val hi = if (bridge) payload[payloadOffset + (offset xor 3)] else payload[payloadOffset + offset]
            val lo = if (bridge) payload[payloadOffset + ((offset + 1) xor 3)] else payload[payloadOffset + offset + 1]
            return "%02x%02x".format(hi.toInt() and 0xFF, lo.toInt() and 0xFF)
        }
    }
}
