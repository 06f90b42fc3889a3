/*
 * Holds ten composable lambdas for a profile-editing screen: an empty circular avatar placeholder,
 * and row contents for uploading, changing the avatar, picking a frame, saving, confirming and
 * cancelling. It also holds two field labels and a layer of floating dots. Each lambda sits in a
 * @JvmField var, so every read returns the same lambda until the field is reassigned. Only the dot
 * layer keeps state, through its own infinite transition.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.theme.wqyMicrohei

object `ComposableSingletons$ProfileComponentsKt` {
    @JvmField
    var lambda_1: @Composable () -> Unit = {
        Box(
            Modifier.size(150.dp),
        ) {
            // The inner 130 dp circle is centred in the 150 dp box, which leaves a 10 dp margin on
            // every side. It draws only the surface colour and has no content.
            Box(
                Modifier.size(130.dp).align(Alignment.Center).clip(CircleShape).background(MaterialTheme.colorScheme.surface),
            ) {
            }
        }
    }

    /**
     * Row content shown while an upload runs. The 8 dp end padding sits inside the 24 dp size, so
     * it spaces the spinner from the text without widening the slot.
     */
    @JvmField
    var lambda_2: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator(
            Modifier.size(24.dp).padding(end = 8.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "正在上传...",
            fontFamily = wqyMicrohei,
            fontSize = 18.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }

    @JvmField
    var lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            "更换头像",
            fontFamily = wqyMicrohei,
            fontSize = 18.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }

    /**
     * The text uses onPrimary, the theme colour for content placed on primary surfaces. The badge
     * is always passed isPro = true.
     */
    @JvmField
    var lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            "挑选头像框",
            color = MaterialTheme.colorScheme.onPrimary,
            fontFamily = wqyMicrohei,
            fontSize = 18.sp,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        ProNameBadge(
            Modifier.padding(start = 8.dp),
            15.dp,
            isPro = true,
        )
    }

    @JvmField
    var lambda_5: @Composable () -> Unit = {
        Text(
            "昵称",
            fontFamily = wqyMicrohei,
        )
    }

    @JvmField
    var lambda_6: @Composable () -> Unit = {
        Text("个性签名", fontFamily = wqyMicrohei)
    }

    @JvmField
    var lambda_7: @Composable RowScope.() -> Unit = {
        Text(
            "保存",
            color = MaterialTheme.colorScheme.onPrimary,
            fontFamily = wqyMicrohei,
            fontSize = 16.sp,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }

    @JvmField
    var lambda_8: @Composable RowScope.() -> Unit = {
        Text("确认保存")
    }

    @JvmField
    var lambda_9: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }

    // Small dots that float upward while fading in and out
    @JvmField
    var lambda_10: @Composable () -> Unit = {
        val infiniteTransition = rememberInfiniteTransition("particle_transition")
        val particleCount = 15
        val maxScreenWidth = 400f
        repeat(particleCount) { i ->
            val startX = (i.toFloat() / particleCount) * maxScreenWidth
            // remember keeps each dot's random shift across recompositions. The shift lies in
            // [-50, 50) and is divided by 10 below, so a dot sits up to 5 dp above or below its
            // path; for example, 30 moves it 3 dp lower.
            val driftX = remember { Random.nextFloat() * 100f - 50f }
            // Each dot moves from 400 to -50 and then jumps back to 400. The duration grows by 200
            // ms per index, from 5000 ms at i = 0 to 7800 ms at i = 14, so the dots fall out of
            // step.
            val yOffset by infiniteTransition.animateFloat(
                400f,
                -50f,
                infiniteRepeatable(tween(5000 + (i * 200), 0, EaseInOutSine), RepeatMode.Restart),
                "pos_y_$i",
            )
            // This uses the same duration as the rise but reverses. Alpha climbs from 0 to 0.8
            // over one pass and falls back over the next, so a dot fades in on one rise and out on
            // the following one.
            val alpha by infiniteTransition.animateFloat(
                0f,
                0.8f,
                infiniteRepeatable(tween(5000 + (i * 200), 0, LinearEasing), RepeatMode.Reverse),
                "alpha_$i",
            )
            // Dots are spread evenly across the width: startX = i / 15 × 400, so i = 3 gives 80 dp
            // and i = 14 gives about 373 dp. Each dot is a 4 dp circle in the primary colour.
            Box(
                modifier = Modifier
                    .offset(
                        startX.dp,
                        (yOffset + (driftX / 10f)).dp,
                    ).size(4.dp)
                    .graphicsLayer(alpha = alpha)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
            )
        }
        Unit
    }

    /**
     * Each getter reads the field when it is called, so a reassigned var shows through it.
     */
    fun `getLambda_1$app_pushFullRelease`(): @Composable () -> Unit = lambda_1

    fun `getLambda_10$app_pushFullRelease`(): @Composable () -> Unit = lambda_10

    fun `getLambda_2$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_2

    fun `getLambda_3$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_3

    fun `getLambda_4$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_4

    fun `getLambda_5$app_pushFullRelease`(): @Composable () -> Unit = lambda_5

    fun `getLambda_6$app_pushFullRelease`(): @Composable () -> Unit = lambda_6

    fun `getLambda_7$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_7

    fun `getLambda_8$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_8

    fun `getLambda_9$app_pushFullRelease`(): @Composable RowScope.() -> Unit = lambda_9
}
