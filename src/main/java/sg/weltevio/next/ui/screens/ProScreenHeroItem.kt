/*
 * Emits the hero section of a lazy list item: a ProHeroCard fed with the Pro status and the
 * storefront hero texts, followed by an 18 dp gap.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.data.model.StorefrontFeatureIntroDto

@Composable
internal fun LazyItemScope.ProScreenHeroItem(
    isPro: Boolean,
    expiryTime: Long?,
    content: StorefrontContentDto?,
    context: Context,
    featureIntro: StorefrontFeatureIntroDto?,
    showBenefitsComparison: MutableState<Boolean>
) {
    // A feature tap opens MembershipFeatureIntroActivity at the tapped index with the intro
    // slides, which may be null. A benefits tap only sets showBenefitsComparison for the caller to
    // act on.
    ProHeroCard(
        isPro = isPro,
        proExpiryTime = expiryTime,
        title = content?.hero?.title,
        subtitle = content?.hero?.description,
        expiryText = content?.hero?.expiryTemplate,
        onFeatureClick = { index ->
            MembershipFeatureIntroActivity.open(context, featureIntro?.slides, index)
        },
        onBenefitsClick = {
            showBenefitsComparison.value = true
        },
        modifier = Modifier.padding(horizontal = 20.dp)
    )
    Spacer(Modifier.height(18.dp))
}
