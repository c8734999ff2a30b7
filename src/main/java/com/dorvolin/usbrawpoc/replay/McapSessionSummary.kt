package com.dorvolin.usbrawpoc.replay

/**
 * Summary of an MCAP session file: size, message count and time range, channels and profile.
 */
data class McapSessionSummary(
    val filePath: String,
    val fileSizeBytes: Long,
    val messageCount: Long,
    val messageStartTimeNs: Long,
    val messageEndTimeNs: Long,
    val channels: List<McapChannelInfo>,
    val profile: String,
) {
    /** Convenience lookup for a channel by topic. */
    fun channel(topic: String): McapChannelInfo? = channels.find { it.topic == topic }

    /** True when at least one channel's topic starts with the given prefix. */
    fun hasTopic(prefixOrExact: String): Boolean =
        channels.any { it.topic == prefixOrExact || it.topic.startsWith(prefixOrExact) }
}
