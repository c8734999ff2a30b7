/*
 * Holds one read-only set of H.264 decoder status values: its name, hardware flag, frame counters
 * and error counters.
 */
package com.dorvolin.usbrawpoc.video

/**
 * Because this is a data class, two snapshots with equal fields compare equal, and copy() can
 * change selected fields.
 */
data class H264DecoderSnapshot(
    val decoderName: String,
    val hardwareAccelerated: Boolean,
    val pendingFrames: Int,
    val waitingForKeyFrame: Boolean,
    val acceptedFrames: Long,
    val inputFrames: Long,
    val outputFrames: Long,
    val droppedFrames: Long,
    val resetCount: Long,
    val errorCount: Long
)
