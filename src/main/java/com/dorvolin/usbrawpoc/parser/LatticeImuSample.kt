package com.dorvolin.usbrawpoc.parser

/**
 * One IMU packet of a cam0 frame: accel in g, gyro in degrees per second.
 */
data class LatticeImuSample(
    val timestampUs: Long,
    val accelX: Float,
    val accelY: Float,
    val accelZ: Float,
    val gyroX: Float,
    val gyroY: Float,
    val gyroZ: Float,
    val temperatureC: Float,
    val hostSeq: Long,
    val frameTimestampUs: Long,
    val packetIndexInFrame: Int,
    val flushBit: Int,
    val flushWord: Int,
)

/**
 * One eye of a cam0 frame, 400 x 400 pixels of packed RAW10. The generated equals compares
 * packedRaw10 by array identity.
 */
data class LatticeEyeFrame(
    val eyeIndex: Int,
    val label: String,
    val packedRaw10: ByteArray,
    val timestampUs: Long,
    val frameIndex: Long,
    val hasSignal: Boolean,
)
