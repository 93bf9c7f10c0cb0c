/*
 * Holds the shared building blocks of the tool's screens: a scrolling page with its toolbar, a
 * slider with a label and value row, and a confirm-before-discard dialog. Callers supply all state
 * and callbacks, and these functions keep none of their own apart from the page's scroll position.
 */
package com.jalvozo.studio.watermark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioSlider
import com.jalvozo.studio.ui.StudioToolbar
import com.jalvozo.studio.watermark.ui.theme.muted

/** One screen of the tool: the toolbar, then the content scrolling below it. */
@Composable
internal fun StudioPage(
    title: String,
    onBack: () -> Unit,
    action: String? = null,
    enabled: Boolean = true,
    onAction: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Insets are applied before verticalScroll, so the scrolling area stays inside the safe area;
    // the paddings after it belong to the content and scroll with it.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Part of the scrolling column, so the toolbar scrolls away with the content.
        StudioToolbar(title, onBack, action, enabled, onAction = onAction)
        content()
    }
}

/** A labelled StudioSlider with its value shown at the end of the label row. */
@Composable
fun ValueSlider(
    label: String,
    valueText: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
) {
    Column {
        Row {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(valueText, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        // The label doubles as the slider's content description, so accessibility services and
        // tests can find it by that text.
        StudioSlider(value, onValueChange, Modifier.fillMaxWidth().semantics { contentDescription = label }, valueRange = valueRange)
    }
}

/** Asks before unsaved work is dropped; confirming closes the dialog and runs onDiscard. */
@Composable
internal fun DiscardDialog(title: String, text: String, onDismiss: () -> Unit, onDiscard: () -> Unit) {
    // Both buttons close the dialog; only confirm also runs onDiscard, and it does so after
    // onDismiss.
    GlassDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton({ onDismiss(); onDiscard() }) { Text("放弃") } },
        dismissButton = { TextButton(onDismiss) { Text("继续编辑") } },
    )
}
