/*
 * Draws the last item of a lazy list. It shows a small spinner while more items are loading, and
 * an end marker with a faded grayscale logo once nothing more remains. Both flags are read from
 * MutableState, so a change to either one recomposes the footer.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun LazyItemScope.UserProfileFooter(
    avatarVerticalOffset: Float,
    isLoadMoreLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    // The offset is negated, so a value of 12 moves the footer 12 dp up. An offset does not change
    // how much space the item takes in the list.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = -avatarVerticalOffset.dp)
            .padding(vertical = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        // Loading is checked first, so the spinner shows even when hasMore is already false. If
        // loading is false and hasMore is true, nothing is drawn and only the 80 dp of vertical
        // padding remains.
        if (isLoadMoreLoading.value)
        {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
        else if (!hasMore.value)
        {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "— The End —",
                    color = Color.LightGray,
                    fontSize = 12.sp
                )

                // Saturation 0 turns the logo grayscale before the 0.45 alpha fades it.
                val desaturatedFilter = ColorMatrix().apply {
                    setToSaturation(0f)
                }

                // Coil loads the logo from the app's assets through a file URI.
                AsyncImage(
                    model = "file:///android_asset/logo.png",
                    contentDescription = "Logo",
                    modifier = Modifier
                        .size(50.dp)
                        .padding(start = 8.dp),
                    alpha = 0.45f,
                    colorFilter = ColorFilter.colorMatrix(desaturatedFilter)
                )
            }
        }
    }
}
