package com.melretix.app.ui.theme

import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────────────
// Color tokens — Surya Vistaar palette used by the native chrome
// (status bar, navigation bar and the Material color scheme).
// ─────────────────────────────────────────────────────────────────────────────

val SuryaBlue = Color(0xFF0151AE)
/**
 * Values are 0xAARRGGBB, so the leading FF keeps every token fully opaque.
 */
val SuryaBlueDark = Color(0xFF003882)
val SuryaBlueLight = Color(0xFF3B82F6)

// Orange / yellow accents
val SuryaOrange = Color(0xFFFF7203)
val SuryaOrangeDark = Color(0xFFD95A00)
val SuryaOrangeLight = Color(0xFFFF9442)
val SuryaSunYellow = Color(0xFFFFCA08)

// Leaf green + solar cyan (kept for brand accents)
val SuryaLeafGreen = Color(0xFF038935)
val SuryaSolarCyan = Color(0xFF0798F2)

// Neutrals
val BackgroundLight = Color(0xFFF8FAFC)     // page background
/**
 * White doubles as onPrimary, onSecondary, onError and the status and navigation bar colour in the
 * theme.
 */
val SurfaceLight = Color(0xFFFFFFFF)        // white surfaces
val TextPrimary = Color(0xFF0F172A)
val TextSecondary = Color(0xFF475569)
val TextMuted = Color(0xFF94A3B8)
val BorderLight = Color(0xFFE2E8F0)         // dividers / outline
val ErrorRed = Color(0xFFDC2626)
val SuccessGreen = Color(0xFF16A34A)
