/*
 * Draws one billing plan option as a column: a header row with the title and either a gold label
 * or a small gold dot, then the price, then a one-line discount or description line. The selected
 * flag is read throughout: it switches text colours between white and the page palette, is passed
 * as dark to each ProBadgeText, and decides whether the dot appears. The class holds only the
 * option and the flag, so callers build an instance per option and call invoke from a composable
 * context.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class BillingPlanOptionContent(
    private val option: BillingPlanOption,
    private val selected: Boolean,
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProBadgeText(
                    text = option.title,
                    color = if (selected) Color.White else ProPageWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = wqyMicrohei,
                    dark = selected,
                )
                val goldLabel = option.goldLabel
                // A null, empty or whitespace-only gold label falls through, and the dot shows
                // only when selected, so an unselected option with no label leaves the header's
                // right side empty.
                if (!goldLabel.isNullOrBlank()) {
                    ProBadgeText(
                        text = goldLabel,
                        color = ProHeroGold,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                        softWrap = false,
                        maxLines = 1,
                        dark = selected,
                    )
                } else if (selected) {
                    // A 7 dp gold circle marks the selected option when no gold label takes that
                    // spot.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .background(
                                color = ProHeroGold,
                                shape = CircleShape,
                            ),
                    )
                }
            }

            // A 5 dp gap separates the header row from the price, and a 1 dp gap below the price
            // separates it from the subtitle line.
            Spacer(modifier = Modifier.height(5.dp))

            // Slightly negative letter spacing tightens the large 21 sp price text.
            Text(
                text = option.priceLabel,
                color = if (selected) Color.White else ProPageWhite,
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
                letterSpacing = (-0.5).sp,
            )

            Spacer(modifier = Modifier.height(1.dp))

            // A non-null discountLabel wins even when it is blank; otherwise the description is
            // used, and a blank description falls back to the fixed label. One line with an
            // ellipsis keeps long text from wrapping.
            ProBadgeText(
                text = option.discountLabel
                    ?: option.description.ifBlank { "标准方案" },
                modifier = Modifier.fillMaxWidth(),
                color = if (selected) ProHeroGold else ProPageMuted.copy(alpha = 0.72f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                dark = selected,
            )
        }
    }
}
