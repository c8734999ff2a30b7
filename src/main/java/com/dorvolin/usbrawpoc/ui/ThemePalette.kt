/*
 * Picks one of two fixed ARGB colour sets for the dashboard views from the night-mode bits of a
 * context's configuration. resolve returns one of the two shared instances, DARK or LIGHT, rather
 * than building a new palette.
 */
package com.dorvolin.usbrawpoc.ui

import android.content.Context
import android.content.res.Configuration

/**
 * Colours of the dashboard views, as ARGB: dark where the configuration is in night mode, light
 * otherwise.
 */
internal data class ThemePalette(
    val isDark: Boolean,
    val waveBg: Int,
    val waveFill: Int,
    val border: Int,
    val muted: Int,
    val accent: Int,
) {
    companion object {
        private val DARK = ThemePalette(
            isDark = true,
            waveBg = 0xFF101418.toInt(),
            waveFill = 0xFF1B222B.toInt(),
            border = 0xFF3A4552.toInt(),
            muted = 0xFFA9B4C2.toInt(),
            accent = 0xFF4FC3F7.toInt(),
        )
        private val LIGHT = ThemePalette(
            isDark = false,
            waveBg = 0xFFEEF1F5.toInt(),
            waveFill = 0xFFFFFFFF.toInt(),
            border = 0xFFC5CCD6.toInt(),
            muted = 0xFF555F6D.toInt(),
            accent = 0xFF1565C0.toInt(),
        )

        fun resolve(context: Context): ThemePalette {
            // Masking uiMode keeps only the night bits, so UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED both fall through to LIGHT.
            val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return if (nightMode == Configuration.UI_MODE_NIGHT_YES) DARK else LIGHT
        }
    }
}
