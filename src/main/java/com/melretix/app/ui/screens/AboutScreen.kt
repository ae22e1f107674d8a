/*
 * Shows the app name from string resources and the installed version read from PackageManager,
 * inside a Scaffold whose top bar calls onBack. The version is looked up again on every
 * recomposition. The text column is centered both ways. The Scaffold's inner padding comes first,
 * so nothing sits under the top bar, and the fixed 32dp margin is added inside it.
 */
package com.melretix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melretix.app.R
import com.melretix.app.ui.theme.BackgroundLight
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.TextSecondary

/**
 * The app's name and version.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Looks up the app's own package, which is always installed. A null versionName would be
    // printed as "Version null" by the template below.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Scaffold(
        topBar = { ScreenTopBar(title = "About App", onBack = onBack) },
        containerColor = BackgroundLight
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The name comes from resources, so it matches the launcher label wherever that uses
            // the same string.
            Text(text = stringResource(R.string.app_name), color = SuryaBlue, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(text = "Version $version", color = TextSecondary)
            Text(
                text = "The Example Portal in an app, with downloads, uploads, printing and saved logins.",
                color = TextSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
