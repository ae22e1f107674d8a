/*
 * Shows the app name centered on a SurfaceLight screen, then calls the latest onTimeout after 1.5
 * seconds. LaunchedEffect keyed on Unit starts the delay once each time the splash enters
 * composition, so recompositions do not restart the timer. Leaving composition before the delay
 * ends cancels it with no call.
 */
package com.melretix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melretix.app.R
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.SurfaceLight
import kotlinx.coroutines.delay

private const val SPLASH_DURATION_MS = 1500L

/**
 * Shows the app's name briefly, then calls onTimeout once.
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Holds the newest lambda, so a recomposition that passes a different onTimeout is honored
    // without restarting the effect.
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        currentOnTimeout()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SurfaceLight),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = SuryaBlue,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
