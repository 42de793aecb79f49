/*
 * Opens a separate resizable desktop dialog window, centered at 900 by 700 dp, that shows the
 * given content and passes its close request to the caller.
 */
package de.norvivio.talbezo.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState

@Composable
fun ResizableDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    val state = rememberDialogState(position = WindowPosition(Alignment.Center), width = 900.dp, height = 700.dp)
    DialogWindow(
        onCloseRequest = onDismissRequest,
        state = state,
        resizable = true,
        title = ""
    ) {
        content()
    }
}
