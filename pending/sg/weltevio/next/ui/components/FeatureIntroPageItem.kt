/*
 * Shows one feature-intro slide as a page that fills its parent: a single lazy-list item stacks
 * the slide's headline, its illustration and its note text, centred horizontally. The slide is
 * only read here and never changed.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun FeatureIntroPage(slide: FeatureIntroSlide) {
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // One item inside a LazyColumn lets the stacked content scroll vertically when it is
            // taller than the screen; the column itself is not split into separate lazy items.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FeatureHeadline(slide)
                    // The 24dp and 22dp spacers set the fixed gaps between headline, illustration
                    // and note.
                    Spacer(modifier = Modifier.height(24.dp))
                    FeatureIllustration(slide)
                    Spacer(modifier = Modifier.height(22.dp))
                    ProBadgeText(
                        text = slide.note,
                        modifier = Modifier.fillMaxWidth(),
                        color = IntroMuted,
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                        textAlign = TextAlign.Center,
                        fontFamily = wqyMicrohei,
                    )
                }
            }
        }
    }
}
