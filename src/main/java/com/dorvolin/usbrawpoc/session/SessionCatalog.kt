/*
 * Turns each subdirectory of a fixed folder under the app's external files directory into a
 * SessionInfo. It reads an optional JSON metadata file and checks which recording files are
 * present. listSessions scans and sorts the folder, and findSession rescans it on every call.
 * parseSessionDir falls back to the directory name and to file presence whenever a metadata field
 * is missing or blank.
 */
package com.dorvolin.usbrawpoc.session

import android.content.Context
import java.io.File
import org.json.JSONObject

object SessionCatalog {
    const val SESSIONS_DIR = "ego_usb_sessions"

    fun sessionsRoot(context: Context): File =
        File(context.getExternalFilesDir(null), SESSIONS_DIR)

    /**
     * List all session directories, sorted by id descending.
     */
    fun listSessions(context: Context): List<SessionInfo> {
        val root = sessionsRoot(context)
        // A missing root gives an empty list instead of an error.
        if (!root.isDirectory) return emptyList()

        // listFiles returns null on an I/O failure, and orEmpty maps that to an empty list. Ids
        // are compared as strings, so sorting by them is lexicographic.
        return root.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { parseSessionDir(it) }
            ?.sortedByDescending { it.id }
            .orEmpty()
    }

    fun findSession(context: Context, sessionId: String): SessionInfo? =
        listSessions(context).firstOrNull { it.id == sessionId }

    /**
     * A path that no longer exists counts as deleted and returns true.
     */
    fun deleteSession(session: SessionInfo): Boolean =
        if (!session.path.exists()) true
        else if (session.path.isDirectory) session.path.deleteRecursively()
        else session.path.delete()

    fun parseSessionDir(sessionDir: File): SessionInfo? {
        if (!sessionDir.isDirectory) return null

        // meta.json wins when both metadata file names exist.
        val metaFile = listOf(
            File(sessionDir, "meta.json"),
            File(sessionDir, "metadata.json"),
        ).firstOrNull { it.isFile }

        // A missing or unparsable file yields an empty object, so every opt lookup below returns
        // its default (0, false or a blank string).
        val meta = metaFile?.let { readJson(it) } ?: JSONObject()
        val mcapFile = findSessionMcap(sessionDir)
        val rawFile = File(sessionDir, "raw_stream.bin").takeIf { it.isFile }

        // An explicit format field takes precedence; otherwise an MCAP file beats raw_stream.bin,
        // so a directory with both is labelled ego.recording.v1.
        val format = meta.optString("format").ifBlank {
            when {
                mcapFile != null -> "ego.recording.v1"
                rawFile != null -> "usb_raw"
                else -> "unknown"
            }
        }

        val auCount = meta.optJSONObject("au_count")
        val cam0Au = auCount?.optLong("0") ?: 0L
        val cam1Au = auCount?.optLong("1") ?: 0L
        val imuRows = meta.optLong("imu_rows")
        val audioBytes = meta.optLong("audio_bytes")
        val startedAt = meta.optLong("started_at_millis")
        val endedAt = meta.optLong("ended_at_millis")
        // For example, started 1000 and ended 4500 give 3500, while ended 900 or started 0 give 0.
        val durationMillis = when {
            startedAt > 0 && endedAt >= startedAt -> endedAt - startedAt
            else -> 0L
        }

        val lidarPackets = meta.optLong("lidar_packets")
        val hasLidar = meta.optBoolean("has_lidar", false) || lidarPackets > 0

        val eyeCounts = meta.optJSONObject("eye_count")
        // With no has_eye flag, a count object such as {"left":0,"right":3} still sets hasEye,
        // because one counter is above zero.
        val hasEye = meta.optBoolean("has_eye", false) ||
            eyeCounts?.keys()?.asSequence()?.any { eyeCounts.optLong(it) > 0 } == true

        val sessionId = meta.optString("session_id").ifBlank { sessionDir.name }
        val created = meta.optString("created").ifBlank { sessionDir.name }
        val rawBytes = meta.optLong("total_usb_bytes")
        // A stored size of zero or less is ignored in favour of the MCAP file's length on disk.
        val mcapBytes = meta.optLong("mcap_bytes").takeIf { it > 0 }
            ?: mcapFile?.length()
            ?: 0L

        // Camera flags are also set for an ego.recording.v1 session with an MCAP file, even when
        // its access-unit counts are zero.
        return SessionInfo(
            id = sessionId,
            path = sessionDir,
            metaPath = metaFile,
            mcapPath = mcapFile,
            rawPath = rawFile,
            format = format,
            createdLabel = created,
            durationMillis = durationMillis,
            totalUsbBytes = rawBytes,
            mcapBytes = mcapBytes,
            auCam0 = cam0Au,
            auCam1 = cam1Au,
            imuRows = imuRows,
            audioBytes = audioBytes,
            hasCam0 = cam0Au > 0 || (mcapFile != null && format == "ego.recording.v1"),
            hasCam1 = cam1Au > 0 || (mcapFile != null && format == "ego.recording.v1"),
            hasImu = imuRows > 0,
            hasAudio = audioBytes > 0,
            hasLidar = hasLidar,
            hasEye = hasEye,
            endReason = meta.optString("end_reason"),
        )
    }

    /**
     * Search order is ego_recording_*.mcap in "Raw Data", then any .mcap there, then any .mcap in
     * the session directory itself; in each step the first name in sort order wins.
     */
    fun findSessionMcap(sessionPath: File): File? {
        val rawData = File(sessionPath, "Raw Data")
        if (rawData.isDirectory) {
            rawData.listFiles()
                ?.filter { it.isFile && it.name.startsWith("ego_recording_") && it.name.endsWith(".mcap") }
                ?.sortedBy { it.name }
                ?.firstOrNull()
                ?.let { return it }
            rawData.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".mcap") }
                ?.sortedBy { it.name }
                ?.firstOrNull()
                ?.let { return it }
        }

        return sessionPath.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".mcap") }
            ?.sortedBy { it.name }
            ?.firstOrNull()
    }

    private fun readJson(file: File): JSONObject =
        try {
            JSONObject(file.readText())
        } catch (_: Throwable) {
            JSONObject()
        }
}
