/*
 * Two stateless composables that draw only while their flag is true and emit nothing otherwise.
 * The caller owns the loading state, and no space is taken while hidden. TopProgressBar turns a
 * percentage into a 0 to 1 fraction. FullScreenLoadingOverlay paints an opaque SurfaceLight layer
 * over all the space its parent gives it, with a centered spinner and message.
 */
package com.melretix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melretix.app.ui.theme.BorderLight
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.SuryaOrange
import com.melretix.app.ui.theme.SurfaceLight
import com.melretix.app.ui.theme.TextSecondary

/**
 * Thin bar along the top showing the page's load progress (0 to 100) while it loads.
 */
@Composable
fun TopProgressBar(progress: Int, isLoading: Boolean, modifier: Modifier = Modifier) {
    if (isLoading) {
        // The lambda form reads progress at draw time. coerceIn clamps out-of-range input, so 45
        // draws 0.45, 120 draws full and -5 draws empty.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0, 100) / 100f },
            modifier = modifier
                .fillMaxWidth()
                .height(3.dp),
            color = SuryaOrange,
            trackColor = BorderLight
        )
    }
}

/**
 * Covers the screen with a spinner and a message while visible.
 */
@Composable
fun FullScreenLoadingOverlay(visible: Boolean, message: String) {
    if (visible) {
        // The opaque background with fillMaxSize hides anything drawn beneath it in the same
        // parent.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SurfaceLight),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                CircularProgressIndicator(color = SuryaBlue)
                Text(text = message, color = TextSecondary, fontSize = 14.sp)
            }
        }
    }
}
