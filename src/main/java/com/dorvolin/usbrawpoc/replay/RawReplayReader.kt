/*
 * Summarizes a raw file without parsing it: one read of up to 32 leading bytes feeds a hex
 * preview, while size and chunk count come from the file length.
 */
package com.dorvolin.usbrawpoc.replay

import java.io.File
import java.io.FileInputStream
import java.io.IOException

class RawReplayReader {
    @Throws(IOException::class)
    fun summarize(file: File, chunkSizeBytes: Int = DEFAULT_CHUNK_SIZE_BYTES): ReplaySummary {
        require(file.exists()) { "Raw file does not exist: ${file.absolutePath}" }
        val header = ByteArray(32)
        // A single read may return fewer than 32 bytes; end-of-file (-1) becomes 0, giving an
        // empty preview.
        val headerBytes = FileInputStream(file).use { input -> input.read(header) }.coerceAtLeast(0)

        // Chunk count rounds up: 65537 bytes at 65536 per chunk gives 2, and an empty file gives
        // 0.
        return ReplaySummary(
            filePath = file.absolutePath,
            fileSizeBytes = file.length(),
            chunkSizeBytes = chunkSizeBytes,
            chunkCount = if (file.length() == 0L) 0L else ((file.length() + chunkSizeBytes - 1) / chunkSizeBytes),
            firstBytesHex = header
                .take(headerBytes)
                .joinToString(separator = " ") { byte -> "%02x".format(byte) },
        )
    }

    private companion object {
        private const val DEFAULT_CHUNK_SIZE_BYTES = 64 * 1024
    }
}
