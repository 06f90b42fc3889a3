/*
 * Renders the current cover text in the selected template to a bitmap, returning null instead of
 * propagating any exception.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import sg.weltevio.next.ui.components.XhsCoverTemplate
import sg.weltevio.next.ui.components.renderXhsCoverBitmap

/**
 * Reads both states' values once at call time and passes 720 straight through to
 * renderXhsCoverBitmap.
 */
private suspend fun renderCoverOrNull(
    context: Context,
    coverText: MutableState<String>,
    selectedTemplate: MutableState<XhsCoverTemplate>,
): Bitmap? = runCatching { renderXhsCoverBitmap(context, coverText.value, selectedTemplate.value, 720) }.getOrNull()
