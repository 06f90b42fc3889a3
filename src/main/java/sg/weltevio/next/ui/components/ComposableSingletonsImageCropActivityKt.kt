package sg.weltevio.next.ui.components

import androidx.compose.runtime.Composable

object ComposableSingletonsImageCropActivityKt {
    /**
     * Created once with the object, and every use shares this lambda.
     */
    val lambda1: @Composable () -> Unit = { ComposableSingletonsImageCropActivityKt1.invoke() }
}
