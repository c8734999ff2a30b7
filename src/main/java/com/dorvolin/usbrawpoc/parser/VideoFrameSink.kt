package com.dorvolin.usbrawpoc.parser

import android.graphics.Bitmap

/**
 * Receives what [EgosVideoFrameParser] decodes; every callback runs inside onBytes.
 */
interface VideoFrameSink {
    fun onVideoFrame(bitmap: Bitmap, width: Int, height: Int, timestampUs: Long)
    fun onVideoFrameError(message: String)
    fun onVideoParserStatus(bytesReceived: Long, bufferedBytes: Int, discardedBytes: Long)
}
