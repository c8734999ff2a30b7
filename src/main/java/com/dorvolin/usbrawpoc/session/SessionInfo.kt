/*
 * Holds one recorded session's files, byte and row counts and captured-sensor flags, and turns
 * those flags into short display text.
 */
package com.dorvolin.usbrawpoc.session

import java.io.File

data class SessionInfo(
    val id: String,
    val path: File,
    val metaPath: File?,
    val mcapPath: File?,
    val rawPath: File?,
    val format: String,
    val createdLabel: String,
    val durationMillis: Long,
    val totalUsbBytes: Long,
    val mcapBytes: Long,
    val auCam0: Long,
    val auCam1: Long,
    val imuRows: Long,
    val audioBytes: Long,
    val hasCam0: Boolean,
    val hasCam1: Boolean,
    val hasImu: Boolean,
    val hasAudio: Boolean,
    val hasLidar: Boolean,
    val hasEye: Boolean,
    val endReason: String,
) {
    /** The id without its "session_" prefix. */
    val displayTitle: String
        get() = id.removePrefix("session_")

    /**
     * Labels join in fixed order with " · ". Either camera yields one "RGB", while Lidar and Eye
     * always appear, suffixed "·—" when absent. For example, only hasImu gives "IMU · Lidar·— ·
     * Eye·—".
     */
    fun sensorSummary(): String = buildList {
        if (hasCam0 || hasCam1) add("RGB")
        if (hasImu) add("IMU")
        if (hasAudio) add("Mic")
        add(if (hasLidar) "Lidar" else "Lidar·—")
        add(if (hasEye) "Eye" else "Eye·—")
    }.joinToString(" · ")
}
