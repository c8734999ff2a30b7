package com.dorvolin.usbrawpoc.parser

/**
 * Live outputs of [LatticeUvcStreamProcessor], handed in by the caller. Every callback runs on the
 * thread that fed the bytes.
 */
interface LatticeStreamSink {
    fun onImuSamples(samples: List<LatticeImuSample>)
    fun onEyeFrames(frames: List<LatticeEyeFrame>)
    fun onH264AccessUnit(
        cameraId: Int,
        payload: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        frameSequence: Long,
        timestampUs: Long,
        isIdr: Boolean,
    )
    fun onPcmSamples(streamId: Int, samples: FloatArray, sampleRate: Int)
    fun onStreamStats(stats: LatticeStreamStats)
    fun onStreamError(message: String)
}

/**
 * Where [LatticeUvcStreamProcessor] records a session.
 */
interface LatticeSessionSink {
    /** The whole OST packet, magic to CRC. */
    fun writeOstPacket(raw: ByteArray)
    fun writeH264AccessUnit(
        cameraId: Int,
        payload: ByteArray,
        frameWidth: Int,
        frameHeight: Int,
        frameSequence: Long,
        timestampUs: Long,
        isIdr: Boolean,
    )
    fun writePcm(
        pcm: ByteArray,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int,
        timestampUs: Long,
        micMask: Int,
    )
    fun writeImuSamples(samples: List<LatticeImuSample>)
    fun writeEyeRaw10(eyeIndex: Int, packedRaw10: ByteArray, timestampUs: Long, frameIndex: Long)
    fun updateProtocolStats(stats: LatticeStreamStats)
}

/**
 * Counters of both Lattice streams, taken together under one lock.
 */
data class LatticeStreamStats(
    val cam0UvcFrames: Long,
    val cam1UvcFrames: Long,
    val ostPackets: Long,
    val ostErrors: Long,
    val duplicatePackets: Long,
    val lostPackets: Long,
    val cam0AccessUnits: Long,
    val cam1AccessUnits: Long,
    val droppedAccessUnits: Long,
    val audioPcmBytes: Long,
    val imuSamplesParsed: Long,
    val imuPacketsMissed: Long,
    val eyeLeftFrames: Long,
    val eyeRightFrames: Long,
)
