/*
 * Result of RawReplayReader.summarize: file size, chunk layout and a hex preview of leading bytes.
 */
package com.dorvolin.usbrawpoc.replay

data class ReplaySummary(
    val filePath: String,
    val fileSizeBytes: Long,
    val chunkSizeBytes: Int,
    val chunkCount: Long,
    val firstBytesHex: String,
)
