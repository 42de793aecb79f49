/*
 * Downloads a PDF from a URL, renders every page to an image with PDFBox and shows the pages in a
 * scrolling column inside a full-screen overlay. PdfViewerOverlay keeps four URL-keyed state
 * values that a LaunchedEffect fills in order: it fetches the bytes through loadPdfBytes, then
 * renders each page at 150 DPI, both on the IO dispatcher. The body shows the loading, error or
 * page state, with a control row that can save the downloaded bytes through writeFile. Each page
 * image goes to PdfPagePanel, which works out a display size and wraps a panel from
 * createSwingPanel in a SwingPanel.
 */
package de.norvivio.talbezo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.norvivio.talbezo.auth.createHttpClient
import de.norvivio.talbezo.util.openUrl
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.awt.Graphics
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.pdfbox.rendering.PDFRenderer

@Composable
fun PdfViewerOverlay(
    pdfUrl: String,
    onDismiss: () -> Unit,
) {
    // Keying each remember on pdfUrl means a new URL starts from empty state instead of keeping
    // the previous document's pages and bytes.
    var pages by remember(pdfUrl) { mutableStateOf<List<BufferedImage>>(emptyList()) }
    var pdfBytes by remember(pdfUrl) { mutableStateOf<ByteArray?>(null) }
    var loading by remember(pdfUrl) { mutableStateOf(true) }
    var error by remember(pdfUrl) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever pdfUrl changes, and the resets below clear any pages, bytes or
    // error left by an earlier run before the new download starts.
    LaunchedEffect(pdfUrl) {
        loading = true
        error = null
        pages = emptyList()
        pdfBytes = null
        try {
            val bytes = withContext(Dispatchers.IO) {
                loadPdfBytes(pdfUrl)
            }
            // The bytes are stored before rendering, so the save button can appear even if PDFBox
            // then fails and the error view is shown.
            pdfBytes = bytes
            val rendered = withContext(Dispatchers.IO) {
                // use closes the document once all pages are rendered; every page is kept in
                // memory as a bitmap, e.g. an 8.5 inch wide page at 150 DPI is 1275 pixels wide.
                org.apache.pdfbox.Loader.loadPDF(bytes).use { doc ->
                    val renderer = PDFRenderer(doc)
                    (0 until doc.numberOfPages).map { renderer.renderImageWithDPI(it, 150f) }
                }
            }
            pages = rendered
        } catch (e: Exception) {
            // A fixed fallback text covers exceptions that carry no message.
            error = e.message ?: "Could not load PDF"
        } finally {
            // Clearing loading on both paths lets the when block below switch to either the error
            // view or the pages.
            loading = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Controls
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.small)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (pdfBytes != null) {
                        // The save dialog opens with no parent and a suggested file name; the
                        // bytes are read again here because the state may have changed since
                        // composition.
                        TextButton(onClick = {
                            val bytes = pdfBytes ?: return@TextButton
                            val chooser = JFileChooser()
                            chooser.selectedFile = File("Abnahmeprotokoll.pdf")
                            chooser.fileFilter = FileNameExtensionFilter("PDF (.pdf)", "pdf")
                            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                                // Append the .pdf extension if the user left it out
                                val target = chooser.selectedFile?.let { f ->
                                    if (f.name.endsWith(".pdf", ignoreCase = true)) f
                                    else File(f.parent, f.name + ".pdf")
                                } ?: return@TextButton
                                // The write runs on the IO dispatcher, so a large file does not
                                // block the UI thread.
                                scope.launch(Dispatchers.IO) { writeFile(target, bytes) }
                            }
                        }) { saveLabel() }
                    }
                    // Close is part of the control row, so it is available during loading, on
                    // error and while pages are shown.
                    TextButton(onClick = onDismiss) {
                        dismissLabel()
                    }
                }

                when {
                    // The order matters: loading wins over error, and error wins over pages. A
                    // document that loads with zero pages and no error shows only the control row.
                    loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator()
                                Text(
                                    text = "Loading PDF\u2026",
                                    modifier = Modifier.padding(top = 16.dp),
                                )
                            }
                        }
                    }
                    error != null -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(48.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = error!!,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                            // Opens the same URL outside the app as a fallback and closes the
                            // overlay.
                            TextButton(onClick = {
                                openUrl(pdfUrl)
                                onDismiss()
                            }) {
                                openLabel()
                            }
                            TextButton(onClick = onDismiss) {
                                dismissLabel()
                            }
                        }
                    }
                    pages.isNotEmpty() -> {
                        // The 48 dp top padding keeps the first page clear of the control row at
                        // the top end.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = 16.dp, top = 48.dp, end = 16.dp, bottom = 16.dp),
                        ) {
                            // maxWidth here is the width left after the padding, and each page is
                            // sized against it.
                            val contentWidth = maxWidth
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                itemsIndexed(pages) { _, page ->
                                    PdfPagePanel(image = page, maxWidthDp = contentWidth)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PdfPagePanel(
    modifier: Modifier = Modifier,
    image: BufferedImage,
    maxWidthDp: Dp = 1200.dp,
) {
    // SwingPanel and the Swing panel both measure in dp-sized logical pixels, so the column width
    // is taken in dp too.
    val maxWidth = maxWidthDp.value.toInt()
    // fitScale never goes above 1, so narrow images are not enlarged. A wide page ends up at about
    // 0.45 of the column width, e.g. about 360 for an 800 dp column. An image 1000 pixels wide in
    // a 1200 dp column keeps fitScale 1, so it is drawn 450 wide.
    val fitScale = minOf(1f, maxWidth.toFloat() / image.width)
    val scale = fitScale * 0.45f
    // coerceAtLeast(1) keeps both sizes positive when a very small image would round down to zero.
    val displayWidth = (image.width * scale).toInt().coerceAtLeast(1)
    val displayHeight = (image.height * scale).toInt().coerceAtLeast(1)
    // The factory lambda is remembered on the size and image, so recomposition with the same
    // inputs hands SwingPanel the same lambda.
    val factory: () -> JPanel = remember(displayWidth, displayHeight, image) {
        { createSwingPanel(displayWidth, displayHeight, image) }
    }
    // The dp size uses the same integers as the panel's preferred size, so the Compose slot and
    // the Swing panel agree.
    SwingPanel(
        factory = factory,
        modifier = modifier.size(displayWidth.dp, displayHeight.dp),
    )
}

/**
 * Downloads the PDF through the program's HTTP client; a non-2xx answer throws.
 */
private suspend fun loadPdfBytes(url: String): ByteArray {
    // A fresh client is created for each download and closed in finally, both on success and when
    // the request or status check throws.
    val client = createHttpClient()
    try {
        val response = client.get(url)
        // Any status outside 2xx turns into an exception, which the overlay's catch shows as its
        // error text.
        if (!response.status.isSuccess()) throw Exception("Could not load PDF: ${response.status}")
        // The whole response body is read into memory, because PDFBox is then given the complete
        // byte array.
        return response.readRawBytes()
    } finally {
        client.close()
    }
}

/**
 * writeBytes replaces any existing file at the target.
 */
private fun writeFile(file: File, bytes: ByteArray) = file.writeBytes(bytes)

@Composable
private fun saveLabel() = Text("Save PDF")

@Composable
private fun dismissLabel() = Text("Close")

@Composable
private fun openLabel() = Text("Open in browser")

/**
 * A panel that paints the page image scaled to the given size.
 */
private fun createSwingPanel(pageWidth: Int, pageHeight: Int, image: BufferedImage): JPanel = object : JPanel() {
    // Each paint draws the 150 DPI rendering scaled to the panel size instead of at its full pixel
    // size.
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        g.drawImage(image, 0, 0, pageWidth, pageHeight, null)
    }
}.apply { preferredSize = java.awt.Dimension(pageWidth, pageHeight) }
