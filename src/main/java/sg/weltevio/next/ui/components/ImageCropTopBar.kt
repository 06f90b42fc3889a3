/*
 * Builds the crop screen's top bar: a title, a cancel button, and a save action. The bar keeps no
 * state of its own. It hands the caller's mutable states, coroutine scope, context and callbacks
 * down to the child buttons. The save button gets the bitmap, crop size, viewport, scale and
 * offset it needs to produce the cropped result.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

/**
 * An expression body returning TopAppBar. The states are passed as MutableState holders rather
 * than plain values, so the child buttons can read and change them.
 */
@Composable
fun ImageCropTopBar(
    title: String, onCancel: () -> Unit, isSaving: MutableState<Boolean>,
    bitmap: MutableState<Bitmap?>, scope: CoroutineScope, context: Context,
    cropSize: Size, onCropped: (Uri) -> Unit, viewportSize: MutableState<IntSize>,
    userScale: MutableFloatState, offset: MutableState<Offset>, isLoading: MutableState<Boolean>
) = TopAppBar(
    title = { ImageCropTitle(title) },
    navigationIcon = { ImageCropCancelButton(onCancel, isSaving) },
    actions = {
        ImageCropSaveButton(
            bitmap, scope, context, cropSize, onCropped, isSaving,
            viewportSize, userScale, offset, isLoading
        )
    },
    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
)
