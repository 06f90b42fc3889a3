/*
 * Runs the diary composer in its own activity that grows out of a rectangle on the caller's
 * screen. The caller builds the intent with createIntent. onCreate reads the launch style, source
 * bounds and draft preview back from it and passes them to CreateDiaryTransitionRoute. The route
 * animates a placeholder "shell" page open, mounts the real CreateDiaryScreen only once opening
 * ends, and unmounts it before shrinking the shell back. When closing finishes, onFinished sets
 * RESULT_OK with the saved flag and published draft id and finishes with no system transition.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.PrimaryLight
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The window is made transparent and undimmed so the caller stays visible under the scrim and the
 * growing shell that the route draws itself.
 */
class CreateDiaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A missing or unknown style name falls back to CLASSIC, because runCatching absorbs the
        // exception valueOf throws for a name with no matching constant.
        val launchStyle = intent.getStringExtra(EXTRA_LAUNCH_STYLE)
            ?.let { raw -> runCatching { ComposerLaunchStyle.valueOf(raw) }.getOrNull() }
            ?: ComposerLaunchStyle.CLASSIC
        // Missing position extras default to 0, while width and height default to 1 and are
        // clamped to at least 1, so ComposerSourceCard's divisions by bounds.width and
        // bounds.height never divide by zero.
        val sourceBounds = ComposerSourceBounds(
            left = intent.getFloatExtra(EXTRA_SOURCE_LEFT, 0f),
            top = intent.getFloatExtra(EXTRA_SOURCE_TOP, 0f),
            width = intent.getFloatExtra(EXTRA_SOURCE_WIDTH, 1f).coerceAtLeast(1f),
            height = intent.getFloatExtra(EXTRA_SOURCE_HEIGHT, 1f).coerceAtLeast(1f),
        )
        // A missing preview becomes blank, so both placeholders show their hint text instead.
        val draftPreview = intent.getStringExtra(EXTRA_DRAFT_PREVIEW).orEmpty()
        val container = application as NextApplication
        // Only a fresh launch animates; after recreation savedInstanceState is non-null and the
        // editor appears at once with no shell.
        val animateOnEntry = savedInstanceState == null
        setContent {
            NextApkTheme {
                CreateDiaryTransitionRoute(
                    style = launchStyle,
                    bounds = sourceBounds,
                    draftPreview = draftPreview,
                    animateFromSource = animateOnEntry,
                    application = container,
                    onFinished = { saved, publishedDraftClientId ->
                        setResult(
                            RESULT_OK,
                            Intent()
                                .putExtra(EXTRA_SAVED, saved)
                                .putExtra(EXTRA_PUBLISHED_DRAFT_CLIENT_ID, publishedDraftClientId),
                        )
                        finishWithoutAnimation()
                    },
                )
            }
        }
        // Suppresses the system enter animation, since the route performs its own transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Also suppresses the exit animation, so the route's closing shrink is the last motion the
     * user sees.
     */
    private fun finishWithoutAnimation() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_SAVED = "create_diary_saved"
        const val EXTRA_PUBLISHED_DRAFT_CLIENT_ID = "published_draft_client_id"
        /**
         * These private keys are written only by createIntent and read only by onCreate, so both
         * must stay in step.
         */
        private const val EXTRA_LAUNCH_STYLE = "create_diary_launch_style"
        private const val EXTRA_SOURCE_LEFT = "create_diary_source_left"
        private const val EXTRA_SOURCE_TOP = "create_diary_source_top"
        private const val EXTRA_SOURCE_WIDTH = "create_diary_source_width"
        private const val EXTRA_SOURCE_HEIGHT = "create_diary_source_height"
        private const val EXTRA_DRAFT_PREVIEW = "create_diary_draft_preview"

        /**
         * The style travels as its enum name, which onCreate parses back with valueOf; bounds are
         * raw floats in the caller's pixel coordinates.
         */
        internal fun createIntent(
            context: Context,
            launchStyle: ComposerLaunchStyle,
            sourceBounds: ComposerSourceBounds,
            draftPreview: String,
        ): Intent {
            return Intent(context, CreateDiaryActivity::class.java)
                .putExtra(EXTRA_LAUNCH_STYLE, launchStyle.name)
                .putExtra(EXTRA_SOURCE_LEFT, sourceBounds.left)
                .putExtra(EXTRA_SOURCE_TOP, sourceBounds.top)
                .putExtra(EXTRA_SOURCE_WIDTH, sourceBounds.width)
                .putExtra(EXTRA_SOURCE_HEIGHT, sourceBounds.height)
                .putExtra(EXTRA_DRAFT_PREVIEW, draftPreview)
        }
    }
}

/**
 * Runs opening and closing as a small state machine over the flags below. Opening: shell visible,
 * then editor mounted at alpha 0, faded in, made interactive, shell hidden. Closing: shell shown,
 * editor faded out and unmounted, shell shrunk, then onFinished.
 */
@Composable
internal fun CreateDiaryTransitionRoute(
  style: ComposerLaunchStyle,
  bounds: ComposerSourceBounds,
  draftPreview: String,
  animateFromSource: Boolean,
  application: NextApplication,
  onFinished: (Boolean, String?) -> Unit
) {
  // Stays Zero until onSizeChanged on the shell or the fallback box reports a size, and the
  // opening effect waits for that.
  var pageSize by remember { mutableStateOf(IntSize.Zero) }
  // The close effect can outlive a recomposition, so it reads the latest onFinished through this
  // holder.
  val currentOnFinished by rememberUpdatedState(onFinished)
  // Progress 0 places the page at the source rectangle and 1 fills the screen; without animation
  // it starts at 1.
  val transitionProgress = remember { Animatable(if (animateFromSource) 0f else 1f) }
  val editorAlpha = remember { Animatable(if (animateFromSource) 0f else 1f) }
  // One Path is reused by every clip draw instead of being allocated per frame.
  val path = remember { Path() }

  var editorMounted by remember { mutableStateOf(!animateFromSource) }
  var editorInteractive by remember { mutableStateOf(!animateFromSource) }
  var transitionShellVisible by remember { mutableStateOf(animateFromSource) }
  var closeRequested by remember { mutableStateOf(false) }
  var savedResult by remember { mutableStateOf(false) }
  var publishedDraftClientId by remember { mutableStateOf<String?>(null) }

  // Repeat calls are ignored once closing has begun. The saved flag is only ever ORed in, so a
  // later plain close cannot clear an earlier save. Clearing editorInteractive switches the editor
  // onto its alpha layer.
  fun requestClose(saved: Boolean = false) {
    if (closeRequested) return
    savedResult = savedResult || saved
    editorInteractive = false
    closeRequested = true
  }

  // Keyed on pageSize so opening starts as soon as the shell is first measured. The frame wait
  // after snapTo lets the shell draw at progress 0 before it moves. EXPRESS runs 360 ms and
  // CLASSIC 300 ms.
  LaunchedEffect(pageSize, animateFromSource) {
    if (!animateFromSource || pageSize == IntSize.Zero || closeRequested) return@LaunchedEffect
    transitionProgress.snapTo(0f)
    withFrameNanos { }
    transitionProgress.animateTo(
      targetValue = 1f,
      animationSpec =
        tween(
          durationMillis = if (style == ComposerLaunchStyle.EXPRESS) 360 else 300,
          easing = FastOutSlowInEasing
        )
    )
    // The editor mounts only once the shell is fully open. After one frame it exists at alpha 0
    // and then fades in.
    // A close that began meanwhile owns the editor and its alpha from here on.
    if (closeRequested) return@LaunchedEffect
    editorMounted = true
    withFrameNanos { }
    if (closeRequested) return@LaunchedEffect
    editorAlpha.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 110))
    // Making the editor interactive drops its alpha layer, and hiding the shell leaves only the
    // editor above the scrim.
    editorInteractive = true
    transitionShellVisible = false
  }

  // With no entry animation, closing unmounts the editor and reports at once.
  LaunchedEffect(closeRequested) {
    if (!closeRequested) return@LaunchedEffect

    if (!animateFromSource) {
      editorMounted = false
      currentOnFinished(savedResult, publishedDraftClientId)
      return@LaunchedEffect
    }

    // The shell is composed again and given a frame, so it is already under the editor before the
    // editor starts to fade.
    transitionShellVisible = true
    withFrameNanos { }
    // editorInteractive is already false, so this alpha drives the editor's graphicsLayer over 90
    // ms.
    editorAlpha.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 90))
    editorMounted = false
    withFrameNanos { }
    // Starting this animateTo on the same Animatable cancels an opening animation still in flight,
    // which ends the opening effect. EXPRESS shrinks in 320 ms and CLASSIC in 280 ms.
    transitionProgress.animateTo(
      targetValue = 0f,
      animationSpec =
        tween(
          durationMillis = if (style == ComposerLaunchStyle.EXPRESS) 320 else 280,
          easing = FastOutSlowInEasing
        )
    )
    currentOnFinished(savedResult, publishedDraftClientId)
  }

  // Back goes through the animated close instead of finishing directly; extra presses fall into
  // requestClose's guard.
  BackHandler { requestClose() }

  // The scrim is drawn first, under everything, as black at up to 16% alpha following progress; at
  // progress 0.5 it is 0.08. With no entry animation it stays at 0.16.
  Box(
    modifier =
      Modifier.fillMaxSize()
        .graphicsLayer {
          alpha = transitionProgress.value.coerceIn(0f, 1f) * 0.16f
        }
        .background(Color.Black)
  )

  if (transitionShellVisible) {
    Box(
      modifier =
        Modifier.fillMaxSize()
          .onSizeChanged { pageSize = it }
          .graphicsLayer {
            // Until the page is measured the shell is hidden, so no frame is drawn with the wrong
            // geometry.
            if (pageSize == IntSize.Zero) {
              alpha = 0f
              return@graphicsLayer
            }

            val progress = transitionProgress.value.coerceIn(0f, 1f)
            if (style == ComposerLaunchStyle.EXPRESS) {
              // Grow the page out of the source card's center
              val pageWidth = pageSize.width.toFloat().coerceAtLeast(1f)
              // Worked case: a 300 px card on a 1080 px page gives initialScale about 0.278, so at
              // progress 0.5 the scale is about 0.639.
              val initialScale = (bounds.width / pageWidth).coerceIn(0.01f, 1f)
              // With a card at left 60 the center x is 210, so translationX is (210 − 540) × (1 −
              // p), giving −330 at the start and −165 at p = 0.5.
              val sourceCenterX = bounds.left + bounds.width / 2f
              val sourceCenterY = bounds.top + bounds.height / 2f
              // The page becomes fully opaque by progress 0.16, with smoothStep easing it in; at p
              // = 0.08 the alpha is 0.5.
              val cardAlpha = smoothStep((progress / 0.16f).coerceIn(0f, 1f))

              scaleX = initialScale + (1f - initialScale) * progress
              scaleY = initialScale + (1f - initialScale) * progress
              translationX = (sourceCenterX - pageWidth / 2f) * (1f - progress)
              translationY = (sourceCenterY - pageSize.height / 2f) * (1f - progress)
              // Scaling about the center keeps the translation math above in screen-center terms.
              transformOrigin = TransformOrigin.Center
              alpha = cardAlpha
            } else {
              // Slide the page up from the bottom edge
              translationY = pageSize.height * (1f - progress)
              // The top corners shrink from 24 dp to 0 as the page rises.
              shape = RoundedCornerShape(topStart = 24.dp * (1f - progress), topEnd = 24.dp * (1f - progress))
              // Clipping is turned off once the slide has effectively finished, so the full page
              // is never cut to the shape.
              clip = progress < 0.999f
              alpha = 1f
            }
          }
          .drawWithContent {
            // CLASSIC needs no path clip, because its shape clip comes from the layer. drawContent
            // here also covers the background modifier that follows, so in EXPRESS the page
            // background is clipped too.
            if (style != ComposerLaunchStyle.EXPRESS) {
              drawContent()
              return@drawWithContent
            }

            val progress = transitionProgress.value.coerceIn(0f, 1f)
            // This matches the layer's initialScale, because size here is the same page size.
            val initialScale = (bounds.width / size.width.coerceAtLeast(1f)).coerceIn(0.01f, 1f)
            val currentScale = initialScale + (1f - initialScale) * progress
            val currentClipHeight =
              bounds.height +
                (size.height - bounds.height) * progress
            // The layer is scaled, so the clip is set in unscaled units by dividing by
            // currentScale. With a 200 px card height and scale 0.278 at the start, clipHeight is
            // about 720 and shows as 200 px on screen.
            val clipHeight =
              (currentClipHeight / currentScale).coerceIn(1f, size.height)
            // The clip band is vertically centered, to match the layer's center transform origin.
            val top = (size.height - clipHeight) / 2f
            // Dividing by the scale keeps on-screen corners at 22 dp at the start, matching the
            // source card's shape, and they reach 0 at full size.
            val cornerRadius = 22.dp.toPx() * (1f - progress) / currentScale

            path.reset()
            path.addRoundRect(
              RoundRect(
                left = 0f,
                top = top,
                right = size.width,
                bottom = top + clipHeight,
                cornerRadius = CornerRadius(cornerRadius, cornerRadius)
              )
            )

            clipPath(path) {
              this@drawWithContent.drawContent()
            }
          }
          .background(MaterialTheme.colorScheme.background)
    ) {
      // Stands in for the editor's look while the shell animates.
      ComposerPagePlaceholder(draftPreview)
    }
  } else if (pageSize == IntSize.Zero) {
    // When no shell is shown and nothing has been measured yet, as on a non-animated launch, this
    // box still records the page size.
    Box(
      modifier =
        Modifier.fillMaxSize().onSizeChanged { pageSize = it }
    )
  }

  if (editorMounted) {
    // While not interactive, during the opening fade-in or closing fade-out, the editor's alpha
    // follows editorAlpha. Once interactive it uses a plain Modifier with no extra layer.
    val editorModifier =
      if (editorInteractive) {
        Modifier
      } else {
        Modifier.graphicsLayer {
          alpha = editorAlpha.value
        }
      }

    Box(
      modifier =
        Modifier.fillMaxSize()
          .then(editorModifier)
    ) {
      // A successful save stores the client id before requesting close, so the close effect
      // reports it together with saved = true.
      CreateDiaryScreen(
        application.diaryRepository,
        application.authRepository,
        onNavigateBack = { requestClose() },
        onSaveSuccess = { clientId ->
          publishedDraftClientId = clientId
          requestClose(saved = true)
        },
        animateIn = !closeRequested,
        interactive = editorInteractive && !closeRequested
      )
    }
  }

  // Drawn after the shell so the card sits on top and cross-fades into the growing page.
  if (transitionShellVisible && style == ComposerLaunchStyle.EXPRESS) {
    ComposerSourceCard(
      draftPreview = draftPreview,
      bounds = bounds,
      pageSize = pageSize,
      progress = { transitionProgress.value }
    )
  }
}

@Composable
private fun ComposerPagePlaceholder(draftPreview: String) {
  // Resolves dark mode from the stored theme mode, deferring to the system setting for SYSTEM.
  val themeMode = ThemeStore.appThemeMode.value
  val isDark =
    when (themeMode) {
      AppThemeMode.LIGHT -> false
      AppThemeMode.DARK -> true
      AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
  val dynamicPrimary = ThemeStore.appPrimaryColor.value
  val topBarContainer = if (isDark) MaterialTheme.colorScheme.background else PrimaryLight
  // A white accent is used only in dark mode with the default Primary still selected; otherwise
  // the theme primary is used.
  val accent = if (isDark && dynamicPrimary == Primary) Color.White else MaterialTheme.colorScheme.primary
  val statusAccent = if (isDark && dynamicPrimary == Primary) Color(0xFF424242) else MaterialTheme.colorScheme.primary

  Column(modifier = Modifier.fillMaxSize()) {
    CenterAlignedTopAppBar(
      title = { androidx.compose.material3.Text("写日记", fontWeight = FontWeight.Bold) },
      navigationIcon = {
        IconButton(onClick = { }) {
          Icon(Icons.Filled.Close, contentDescription = "关闭", tint = accent)
        }
      },
      actions = {
        Button(
          onClick = { },
          shape = CircleShape,
          contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
          modifier =
            Modifier.padding(end = 8.dp)
              .height(30.dp),
          colors = ButtonDefaults.buttonColors(containerColor = statusAccent)
        ) {
          Text("发布")
        }
      },
      colors =
        TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = topBarContainer)
    )

    androidx.compose.material3.Text(
      text =
        if (draftPreview.isBlank()) {
          "写下你此刻的想法..."
        } else {
          draftPreview
        },
      modifier = Modifier.padding(horizontal = 36.dp, vertical = 24.dp),
      color =
        if (draftPreview.isBlank()) {
          MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.68f)
        } else {
          MaterialTheme.colorScheme.onBackground
        },
      style =
        MaterialTheme.typography.bodyLarge.copy(
          fontFamily = wqyMicrohei,
          fontWeight = FontWeight.Medium
        ),
      overflow = TextOverflow.Ellipsis,
      maxLines = 8
    )
  }
}

/**
 * Draws a card at the source rectangle and stretches it from its top-left corner to cover the
 * page. For a 300×200 card at (60, 400) on a 1080×2400 page, value 1 gives a scale of 3.6×12 and a
 * translation of (−60, −400), which fills the screen exactly.
 */
@Composable
private fun ComposerSourceCard(
  draftPreview: String,
  bounds: ComposerSourceBounds,
  pageSize: IntSize,
  progress: () -> Float
) {
  // Bounds are in pixels, so the offset uses them directly and the size is converted to dp through
  // the density.
  val density = LocalDensity.current
  Surface(
    modifier =
      Modifier
        .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
        .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() })
        .graphicsLayer {
          if (pageSize == IntSize.Zero) {
            alpha = 0f
            return@graphicsLayer
          }

          // Progress is read through a lambda inside the layer block, so each frame updates only
          // the layer and does not recompose.
          val value = progress().coerceIn(0f, 1f)
          // The card stays opaque until 0.16, when the shell has fully appeared, then fades out by
          // 0.5; at 0.33 its alpha is 0.5.
          val extraFrost = smoothStep(((value - 0.16f) / 0.34f).coerceIn(0f, 1f))
          scaleX = 1f + (pageSize.width / bounds.width - 1f) * value
          scaleY = 1f + (pageSize.height / bounds.height - 1f) * value
          translationX = -bounds.left * value
          translationY = -bounds.top * value
          transformOrigin = TransformOrigin(0f, 0f)
          alpha = 1f - extraFrost
        },
    shape = RoundedCornerShape(22.dp),
    color = MaterialTheme.colorScheme.surface
  ) {
    androidx.compose.material3.Text(
      text =
        if (draftPreview.isBlank()) {
          "说出你此刻想说的话..."
        } else {
          draftPreview
        },
      modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
      color =
        if (draftPreview.isBlank()) {
          MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f)
        } else {
          MaterialTheme.colorScheme.onSurface
        },
      fontSize = 16.sp,
      fontFamily = wqyMicrohei,
      overflow = TextOverflow.Ellipsis,
      maxLines = 6
    )
  }
}

/**
 * Computes 3v² − 2v³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1 with a flat slope at both ends;
 * every caller first clamps its input to 0..1.
 */
private fun smoothStep(value: Float): Float = value * value * (3f - value * 2f)
