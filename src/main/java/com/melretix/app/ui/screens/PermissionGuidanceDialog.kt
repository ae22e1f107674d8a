/*
 * Shows a Material AlertDialog whose title and body depend on the permission type. The location
 * pin icon is the same for every type. Continue calls onConfirm; Not Now or a tap outside calls
 * onDismiss. The dialog asks for nothing itself, so the caller must hide it and make the system
 * request.
 */
package com.melretix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.TextSecondary

/**
 * Explains why a permission is asked before the system request; "LOCATION" is the one asked.
 */
@Composable
fun PermissionGuidanceDialog(permissionType: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Compares against the exact string "LOCATION". Any other value, including a lowercase one,
    // gets the generic text.
    val (title, reason) = when (permissionType) {
        "LOCATION" -> "Location Access" to
            "The portal asks for your location, for example to record where a visit or a task takes place. " +
            "Android will ask you to allow it next."
        else -> "Permission Needed" to "The portal needs this permission for the feature you opened."
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.LocationOn, contentDescription = null, tint = SuryaBlue) },
        title = { Text(text = title, color = SuryaBlue) },
        text = { Text(text = reason, color = TextSecondary) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(text = "Continue", color = SuryaBlue) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "Not Now", color = TextSecondary) } }
    )
}
