package com.jalvozo.studio

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.jalvozo.studio.media.RecentWork
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.StudioToolbar

// Lists the saved works, newest first, and shows a dialog for the selected work or an error.
@Composable
private fun RecentWorksScreen(onBack: () -> Unit, onSign: (Uri) -> Unit) {
    val context = LocalContext.current
    // Read once when the screen enters composition; a work saved while this screen stays open does
    // not appear until it is recreated.
    val works = remember { RecentWorks.list(context) }
    var selected by remember { mutableStateOf<RecentWork?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Box(modifier = Modifier.fillMaxSize()) {
        StudioBackground()
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
        ) {
            StudioToolbar("最近作品", onBack)
            Text(
                "最新保存的作品排在最前面",
                color = StudioPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (works.isEmpty()) {
                Text("还没有保存的作品", modifier = Modifier.padding(vertical = 24.dp))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 16.dp)) {
                // Keys must be unique, so two works with the same uri would make the list throw;
                // the key also keeps each row's state tied to its work when the order changes.
                items(works, key = { it.uri }) { work ->
                    RecentWorkItem(work = work, onClick = { selected = work })
                }
            }
        }
    }
    selected?.let { work ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = { onSign(Uri.parse(work.uri)) }) {}
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        try {
                            val share = Intent(Intent.ACTION_SEND)
                                .setType("image/*")
                                .putExtra(Intent.EXTRA_STREAM, Uri.parse(work.uri))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Throws if no activity can take the intent; the catch below turns
                            // that into the error dialog.
                            context.startActivity(Intent.createChooser(share, null))
                        } catch (e: Exception) {
                            // A null message leaves error null, so that failure shows no dialog.
                            error = e.message
                        }
                    }) {}
                    TextButton(onClick = { selected = null }) {}
                }
            },
            title = { Text(work.kind) },
            text = {
                AsyncImage(
                    model = work.uri,
                    contentDescription = work.name,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    contentScale = ContentScale.Fit,
                )
            },
        )
    }
    // The work dialog is not closed on error, so both can be open at once.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) {} },
            text = { Text(message) },
        )
    }
}
