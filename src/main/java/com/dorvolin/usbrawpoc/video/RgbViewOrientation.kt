package com.dorvolin.usbrawpoc.video

/**
 * View geometry for RGB tiles.
 *
 * Wire size is 1072×1280; tiles are shown as 1280×1072.
 * CAM_RIGHT gets a 90° view rotation, CAM_LEFT a 270° one.
 */
internal object RgbViewOrientation {
    const val WIRE_WIDTH: Int = 1072
    const val WIRE_HEIGHT: Int = 1280
    const val DISPLAY_WIDTH: Int = 1280
    const val DISPLAY_HEIGHT: Int = 1072

    const val CAM_RIGHT: Int = 0
    const val CAM_LEFT: Int = 1

    fun viewRotationDegrees(camId: Int): Float =
        when (camId) {
            CAM_RIGHT -> 90f
            CAM_LEFT -> 270f
            else -> 0f
        }

    fun swapsAxes(camId: Int): Boolean =
        viewRotationDegrees(camId) % 180f != 0f

    /**
     * For example, CAM_RIGHT with a 1072×1280 bitstream gives a display width of 1280.
     */
    fun displayWidth(bitstreamW: Int, bitstreamH: Int, camId: Int): Int =
        if (swapsAxes(camId)) bitstreamH else bitstreamW

    fun displayHeight(bitstreamW: Int, bitstreamH: Int, camId: Int): Int =
        if (swapsAxes(camId)) bitstreamW else bitstreamH

    /**
     * Normalize negotiated wire dims to the portrait wire size (1072×1280).
     */
    fun sanitizeWireSize(width: Int, height: Int): Pair<Int, Int> {
        val wireSize = WIRE_WIDTH to WIRE_HEIGHT

        if (width == WIRE_WIDTH && height == WIRE_HEIGHT) return width to height
        if (width == WIRE_HEIGHT && height == WIRE_WIDTH) return wireSize
        // A 1280 side paired with a 720, 736 or 768 side, in either orientation, is mapped to the
        // 1072×1280 wire size.
        if (width == DISPLAY_WIDTH && (height == 720 || height == 736 || height == 768)) return wireSize
        if (height == DISPLAY_WIDTH && (width == 720 || width == 736 || width == 768)) return wireSize

        // Unknown: keep wire dims if they already look like a large portrait frame.
        if (height > width && height >= 1000 && width >= 900) {
            return width to height
        }

        return wireSize
    }
}
