package com.dorvolin.usbrawpoc.replay

/** One channel of an MCAP session file. */
data class McapChannelInfo(val topic: String)
