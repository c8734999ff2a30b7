/*
 * Immutable per-packet camera metadata read by the assembler: sequence, dimensions, frameSize and
 * SPS/PPS flag.
 */
package com.dorvolin.usbrawpoc.parser

internal data class CameraExtension(
    val cameraId: Int,
    val frameType: Int,
    val hasSpsPps: Boolean,
    val frameSequence: Long,
    val width: Int,
    val height: Int,
    val frameSize: Long,
)
