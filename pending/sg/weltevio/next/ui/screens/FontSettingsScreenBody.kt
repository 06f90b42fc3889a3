/*
 * Draws the font settings page as a scrollable column with several parts: a preview of the current
 * option in its own font family, a button that hands off to the font scale screen, and two option
 * cards. One card holds builtInOptions and the other holds memberOptions, followed by a licence
 * note. Both cards go through FontOptionInteractionHost with the same selection, Pro flag,
 * context, scope and three caller-owned MutableState objects. Taps in either card therefore write
 * into one shared set of visible flag, chosen option and FontApplyStage.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.theme.fontFamilyFor
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Keeps every input as a constructor property so invoke only needs the scaffold padding; option is
 * read on each recomposition, so the caller must pass a new instance or value to show a changed
 * selection.
 */
internal class FontSettingsScreenBody(
    private val option: AppFontOption,
    private val onNavigateToFontScale: () -> Unit,
    private val context: Context,
    private val feedback: HapticFeedback,
    private val isPro: Boolean,
    private val scope: CoroutineScope,
    private val feedbackVisible: MutableState<Boolean>,
    private val feedbackOption: MutableState<AppFontOption>,
    private val feedbackStage: MutableState<FontApplyStage>
) {

    /**
     * 字体设置页主体：预览卡片、字号入口、基础字体与会员字体两组选项。
     */
    @Composable
    operator fun invoke(contentPadding: PaddingValues) {
        // contentPadding comes before verticalScroll, so the scaffold insets stay fixed outside
        // the scrolling area, while navigationBarsPadding and the 16dp sides come after it and are
        // scrolled with the content, letting the last item clear the navigation bar at the end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Both the name and the typeface come from option, so the preview shows exactly the
            // font currently selected.
            FontPreviewCard(option.displayName, fontFamilyFor(option))

            TextButton(
                onClick = onNavigateToFontScale,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label uses the fixed wqyMicrohei family rather than the selected font, so
                // its look does not change with the choice.
                Text(
                    text = "调整字号 →",
                    fontFamily = wqyMicrohei,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            FontSectionTitle(title = "基础")
            FontOptionsCard {
                // Inside this block LocalHapticFeedback resolves to the constructor's feedback
                // instead of the value from the surrounding composition.
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalHapticFeedback provides feedback
                ) {
                    FontOptionInteractionHost(
                        builtInOptions,
                        option,
                        isPro,
                        context,
                        scope,
                        feedbackVisible,
                        feedbackOption,
                        feedbackStage
                    )
                }
            }

            // remember(context) keeps one lambda instance until context changes, so the title gets
            // a stable click handler that opens ProActivity with the FONT_SETTINGS entry source.
            FontSectionTitle(
                title = "会员字体",
                requiresPro = true,
                onCtaClick = remember(context) { { ProActivity.open(context, MembershipEntrySource.FONT_SETTINGS) } }
            )
            FontOptionsCard {
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalHapticFeedback provides feedback
                ) {
                    // Gets the very same state objects as the basic card, so both sections share
                    // one feedback state rather than each keeping its own.
                    FontOptionInteractionHost(
                        memberOptions,
                        option,
                        isPro,
                        context,
                        scope,
                        feedbackVisible,
                        feedbackOption,
                        feedbackStage
                    )
                }
            }

            Text(
                text = "六款会员字体均采用 SIL Open Font License 1.1，已随应用保留完整许可与版权声明。",
                fontFamily = wqyMicrohei,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 17.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
            )

            // Adds 8dp below the licence note on top of the 14dp column spacing.
            Spacer(Modifier.height(8.dp))
        }
    }

}
