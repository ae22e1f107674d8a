/*
 * Reads every download record once into remembered state, lists the records in a LazyColumn keyed
 * by record id, and lets the user clear the whole history from the top bar. Clearing writes to
 * storage first, then empties the in-memory list. The screen switches to its empty message without
 * reading storage again. Records written while the screen is showing appear only when it is
 * composed anew, because storage is read on first composition only. A tap on an openable card
 * hands the record to openRecord, which starts an external viewer.
 */
package com.melretix.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melretix.app.data.DownloadHistoryStorage
import com.melretix.app.data.DownloadRecord
import com.melretix.app.ui.theme.BackgroundLight
import com.melretix.app.ui.theme.ErrorRed
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.SurfaceLight
import com.melretix.app.ui.theme.TextPrimary
import com.melretix.app.ui.theme.TextSecondary

/**
 * The saved download records, newest first; a finished one opens on tap.
 */
@Composable
fun DownloadHistoryScreen(downloadHistoryStorage: DownloadHistoryStorage, onBack: () -> Unit) {
    val context = LocalContext.current
    // getAllRecords runs only on first composition; later recompositions reuse the remembered
    // list.
    var records by remember { mutableStateOf(downloadHistoryStorage.getAllRecords()) }

    Scaffold(
        topBar = {
            ScreenTopBar(title = "My Downloads", onBack = onBack) {
                // The clear action appears only when there is something to clear.
                if (records.isNotEmpty()) {
                    // Storage is cleared before the state. The state is then replaced with an
                    // empty list rather than reread.
                    IconButton(onClick = {
                        downloadHistoryStorage.clearHistory()
                        records = emptyList()
                    }) {
                        Icon(Icons.Default.DeleteSweep, contentDescription = "Clear History")
                    }
                }
            }
        },
        containerColor = BackgroundLight
    ) { padding ->
        if (records.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(text = "No downloads yet", color = TextSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each item's identity when the list changes. Two records with
                // the same id would make LazyColumn throw.
                items(records, key = { it.id }) { record ->
                    DownloadRecordCard(record) { openRecord(context, record) }
                }
            }
        }
    }
}

/**
 * Draws one record as a card. The card is clickable only when the record can be opened. Its second
 * line joins type, formatted size and date with bullets.
 */
@Composable
private fun DownloadRecordCard(record: DownloadRecord, onOpen: () -> Unit) {
    // Only a finished download has a file to open
    val canOpen = record.isSuccessful && record.localUri.isNotEmpty()
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = canOpen, onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = SurfaceLight)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Default.Description, contentDescription = null, tint = SuryaBlue)
            Column {
                Text(text = record.fileName, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                // A failed record keeps the same line but in ErrorRed, so color alone marks the
                // failure.
                Text(
                    text = "${record.fileType} • ${record.fileSizeFormatted} • ${record.downloadDateFormatted}",
                    color = if (record.isSuccessful) TextSecondary else ErrorRed,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Starts ACTION_VIEW for the stored uri and MIME type, with read permission on that uri. If no
 * installed app handles the type, startActivity throws ActivityNotFoundException. A short toast
 * naming the file is shown instead of a crash.
 */
private fun openRecord(context: Context, record: DownloadRecord) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // Uri.parse does not validate the string. The card calls this only when localUri is
        // non-empty.
        setDataAndType(Uri.parse(record.localUri), record.mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No app found to open ${record.fileName}", Toast.LENGTH_SHORT).show()
    }
}
