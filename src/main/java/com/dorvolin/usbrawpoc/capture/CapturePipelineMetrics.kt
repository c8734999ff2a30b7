package com.dorvolin.usbrawpoc.capture

/**
 * Optional timing hooks of the capture pipeline.
 */
interface CapturePipelineMetrics {
    /** Time spent parsing one read, in microseconds. */
    fun noteParseUs(us: Long)
}
