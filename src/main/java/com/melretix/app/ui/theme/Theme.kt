/*
 * Wraps Compose content in one fixed light Material color scheme built from the palette tokens
 * and, outside the editor preview, paints the hosting Activity's status and navigation bars white.
 * The window change runs in a SideEffect, so it is reapplied after every successful composition of
 * the theme.
 */
package com.melretix.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Color roles not listed here keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = SuryaBlue,
    onPrimary = SurfaceLight,
    primaryContainer = Color(0xFFE0E7FF),
    onPrimaryContainer = SuryaBlueDark,

    secondary = SuryaOrange,
    onSecondary = SurfaceLight,
    secondaryContainer = Color(0xFFFFEDD5),
    onSecondaryContainer = SuryaOrangeDark,

    tertiary = SuryaLeafGreen,
    onTertiary = SurfaceLight,

    background = BackgroundLight,
    onBackground = TextPrimary,

    surface = SurfaceLight,
    onSurface = TextPrimary,

    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = TextSecondary,

    error = ErrorRed,
    onError = SurfaceLight,

    outline = BorderLight,
)

@Composable
fun MelretixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Edit mode is the IDE preview, which has no real Activity window to change.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is a wrapper rather than the Activity itself, the cast yields
            // null and the bars are left unchanged.
            val window = (view.context as? Activity)?.window
            window?.let { w ->
                w.statusBarColor = SurfaceLight.toArgb()
                w.navigationBarColor = SurfaceLight.toArgb()
                WindowCompat.getInsetsController(w, view).apply {
                    // Light appearance draws dark bar icons; without it, the icons would be white
                    // on the white bars.
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
        }
    }

    // Always use the light theme; the system dark-mode setting is ignored.
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content
    )
}
