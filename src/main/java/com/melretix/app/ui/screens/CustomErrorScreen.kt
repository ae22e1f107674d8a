/*
 * Lays out an error as one centered column: an icon chosen by isOffline, the title and
 * description, then the error code and failing URL only when they are given, and a row with Retry
 * and Home. It holds no state and does no work itself. Both buttons only invoke the caller's
 * lambdas, so reloading or navigating is up to the caller. The defaults let a caller pass just a
 * title, a description and the two callbacks.
 */
package com.melretix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melretix.app.ui.theme.BackgroundLight
import com.melretix.app.ui.theme.ErrorRed
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.TextMuted
import com.melretix.app.ui.theme.TextPrimary
import com.melretix.app.ui.theme.TextSecondary

/**
 * Full-screen message for a failed load or a lost connection, with Retry and Home buttons.
 */
@Composable
fun CustomErrorScreen(
    title: String,
    description: String,
    errorCode: Int? = null,
    failingUrl: String? = null,
    isOffline: Boolean = false,
    onRetry: () -> Unit,
    onHome: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundLight)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isOffline switches both glyph and tint: a grey WifiOff for a lost connection, a red
        // Warning otherwise. The icon has no content description, so screen readers rely on the
        // title.
        Icon(
            imageVector = if (isOffline) Icons.Default.WifiOff else Icons.Default.Warning,
            contentDescription = null,
            tint = if (isOffline) TextSecondary else ErrorRed,
            modifier = Modifier.size(64.dp)
        )
        Text(text = title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text = description, color = TextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        // Only null hides this line, so a code of 0 still shows. For example, -2 shows as "Error
        // code: -2".
        if (errorCode != null) {
            Text(text = "Error code: $errorCode", color = TextMuted, fontSize = 12.sp)
        }
        // Null, empty and whitespace-only URLs all hide the line.
        if (!failingUrl.isNullOrBlank()) {
            Text(text = failingUrl, color = TextMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        // Retry is the filled button and comes first. Home is outlined. Their icons have no
        // description, so each button is announced by its text.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = SuryaBlue)) {
                Icon(Icons.Default.Refresh, contentDescription = null)
                Text(text = "Retry", modifier = Modifier.padding(start = 6.dp))
            }
            OutlinedButton(onClick = onHome) {
                Icon(Icons.Default.Home, contentDescription = null, tint = SuryaBlue)
                Text(text = "Home", color = SuryaBlue, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}
