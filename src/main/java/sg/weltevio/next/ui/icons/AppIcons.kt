/*
 * Provides the app's icons as ready-made ImageVector values, plus a composable that draws them
 * with an optional stroke override. Library icons are rebuilt by withStrokeWidth, which walks the
 * vector tree through processGroup, copying every path and group while replacing each nonzero
 * stroke width. A few icons are instead drawn here from SVG path strings. The AppIcons object
 * holds the results. AppIcon feeds any vector back through withStrokeWidth when a caller asks for
 * another width. LucidIcon in the same package also uses the builder functions here.
 */
package sg.weltevio.next.ui.icons

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.ArrowRightLeft
import com.composables.icons.lucide.Crown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.Share
import com.composables.icons.lucide.Store

import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft
import compose.icons.feathericons.Check
import compose.icons.feathericons.ChevronRight
import compose.icons.feathericons.Edit
import compose.icons.feathericons.Eye
import compose.icons.feathericons.EyeOff
import compose.icons.feathericons.Heart
import compose.icons.feathericons.Home
import compose.icons.feathericons.Info
import compose.icons.feathericons.Lock
import compose.icons.feathericons.MoreHorizontal
import compose.icons.feathericons.MoreVertical
import compose.icons.feathericons.PlusCircle
import compose.icons.feathericons.Plus
import compose.icons.feathericons.RefreshCw
import compose.icons.feathericons.Search
import compose.icons.feathericons.Send
import compose.icons.feathericons.Settings
import compose.icons.feathericons.Smartphone
import compose.icons.feathericons.Trash2
import compose.icons.feathericons.User
import compose.icons.feathericons.UserPlus
import compose.icons.feathericons.Users
import compose.icons.feathericons.X

/**
 * Every property is computed in the object's initializer, so the first access to any member builds
 * all of them, and later reads return the same instances. The 1.2f width is in viewport units: on
 * a 24-unit viewport shown at 24dp it draws a 1.2dp line.
 */
object AppIcons {

    val Home: ImageVector = withStrokeWidth(FeatherIcons.Home, 1.2f)
    /**
     * Lucide and Feather icons are mixed in one object, and both go through the same copy, so
     * every stroked path here ends up at the same 1.2f width whatever width its set ships with.
     */
    val Chat: ImageVector = withStrokeWidth(Lucide.MessageCircle, 1.2f)
    val Profile: ImageVector = withStrokeWidth(FeatherIcons.User, 1.2f)
    val Settings: ImageVector = withStrokeWidth(FeatherIcons.Settings, 1.2f)

    // Action
    val Search: ImageVector = withStrokeWidth(FeatherIcons.Search, 1.2f)
    val Send: ImageVector = withStrokeWidth(FeatherIcons.Send, 1.2f)
    val Back: ImageVector = withStrokeWidth(FeatherIcons.ArrowLeft, 1.2f)
    val Close: ImageVector = withStrokeWidth(FeatherIcons.X, 1.2f)
    val More: ImageVector = withStrokeWidth(FeatherIcons.MoreVertical, 1.2f)
    val Ellipsis: ImageVector = withStrokeWidth(FeatherIcons.MoreHorizontal, 1.2f)
    val Delete: ImageVector = withStrokeWidth(FeatherIcons.Trash2, 1.2f)
    val Heart: ImageVector = withStrokeWidth(FeatherIcons.Heart, 1.2f)
    val Share: ImageVector = withStrokeWidth(Lucide.Share, 1.2f)
    val Add: ImageVector = withStrokeWidth(FeatherIcons.Plus, 1.2f)
    val AddCircle: ImageVector = withStrokeWidth(FeatherIcons.PlusCircle, 1.2f)

    // Navigation
    val MoreVert: ImageVector = withStrokeWidth(FeatherIcons.MoreVertical, 1.2f)
    val ChevronRight: ImageVector = withStrokeWidth(FeatherIcons.ChevronRight, 1.2f)

    // Service
    val Switch: ImageVector = withStrokeWidth(Lucide.ArrowRightLeft, 1.2f)
    val Lock: ImageVector = withStrokeWidth(FeatherIcons.Lock, 1.2f)
    val Check: ImageVector = withStrokeWidth(FeatherIcons.Check, 1.2f)
    val Refresh: ImageVector = withStrokeWidth(FeatherIcons.RefreshCw, 1.2f)
    val Info: ImageVector = withStrokeWidth(FeatherIcons.Info, 1.2f)
    val PersonAdd: ImageVector = withStrokeWidth(FeatherIcons.UserPlus, 1.2f)
    val People: ImageVector = withStrokeWidth(FeatherIcons.Users, 1.2f)
    val Phone: ImageVector = withStrokeWidth(FeatherIcons.Smartphone, 1.2f)
    val Visibility: ImageVector = withStrokeWidth(FeatherIcons.Eye, 1.2f)
    val VisibilityOff: ImageVector = withStrokeWidth(FeatherIcons.EyeOff, 1.2f)
    val Premium: ImageVector = withStrokeWidth(Lucide.Crown, 1.2f)
    val Store: ImageVector = withStrokeWidth(Lucide.Store, 1.2f)
    val Edit: ImageVector = withStrokeWidth(FeatherIcons.Edit, 1.2f)
    /**
     * Collection and Calendar are built from fill-only paths rather than copied, so they have no
     * stroke for withStrokeWidth to change.
     */
    val Collection: ImageVector = collectionFilledIcon()
    val Calendar: ImageVector = calendarFilledIcon()
}

private const val STROKE = 1.2f

/** Copies [icon], giving every stroked path the given [strokeWidth]. */
internal fun withStrokeWidth(icon: ImageVector, strokeWidth: Float): ImageVector =
    ImageVector.Builder(icon.name, icon.defaultWidth, icon.defaultHeight, icon.viewportWidth, icon.viewportHeight)
        .also { builder -> builder.processGroup(icon.root, strokeWidth) }
        .build()

/**
 * Replays the nodes of group into this builder in their original order. Paths are re-added with
 * every attribute taken from the source node except strokeLineWidth. Child groups are opened with
 * addGroup, filled by a recursive call and then closed. withStrokeWidth calls this on the icon's
 * root, so top-level children land in the new builder's own root.
 */
private fun androidx.compose.ui.graphics.vector.ImageVector.Builder.processGroup(
    group: VectorGroup,
    strokeWidth: Float,
) {
    // A VectorGroup is iterable over its direct children, so deeper levels are reached only
    // through the recursion below.
    for (node in group) {
        // For a path, a width above zero becomes strokeWidth and anything else becomes 0f, so
        // fill-only shapes never gain an outline. With strokeWidth 1.2f, a path stroked at 2f
        // comes out at 1.2f, while a path at 0f stays 0f.
        when (node) {
            is VectorPath ->
                addPath(
                    pathData             = node.pathData,
                    pathFillType         = node.pathFillType,
                    name                 = node.name,
                    fill                 = node.fill,
                    fillAlpha            = node.fillAlpha,
                    stroke               = node.stroke,
                    strokeAlpha          = node.strokeAlpha,
                    strokeLineWidth      = if (node.strokeLineWidth > 0f) strokeWidth else 0f,
                    strokeLineCap        = node.strokeLineCap,
                    strokeLineJoin       = node.strokeLineJoin,
                    strokeLineMiter      = node.strokeLineMiter,
                    trimPathStart        = node.trimPathStart,
                    trimPathEnd          = node.trimPathEnd,
                    trimPathOffset       = node.trimPathOffset,
                )
            is VectorGroup -> {
                // Opens a nested group carrying the source group's transform and clip; until
                // clearGroup runs, every addPath and addGroup goes inside it.
                addGroup(
                    name         = node.name,
                    rotate       = node.rotation,
                    pivotX       = node.pivotX,
                    pivotY       = node.pivotY,
                    scaleX       = node.scaleX,
                    scaleY       = node.scaleY,
                    translationX = node.translationX,
                    translationY = node.translationY,
                    clipPathData = node.clipPathData,
                )
                // This must come after addGroup so the children are added inside the newly opened
                // group rather than beside it.
                processGroup(node, strokeWidth)
                // Closes the group opened above; without it, the remaining siblings in this loop
                // would be nested into that group and inherit its transform and clip.
                clearGroup()
            }
        }
    }
}

/** Mars */
internal fun marsIcon(strokeWidth: Float): ImageVector {
    // One black brush is shared by all three paths; Icon draws its tint over it, so the black only
    // shows when no tint is applied.
    val s = SolidColor(Color(0xFF000000))
    // A 24dp icon on a 24-unit viewport, so one path unit is one dp and a strokeWidth of 1.2f
    // draws a 1.2dp line.
    val b = ImageVector.Builder("Mars", 24.dp, 24.dp, 24f, 24f)
    // Each string is parsed by a new PathParser and added as its own path with round caps and
    // joins; no fill is set, so only outlines show.
    for (d in listOf(
        "M16 3h5v5",
        "m21 3-6.75 6.75",
        "M16 14a6 6 0 1 1-12 0 6 6 0 0 1 12 0",
    )) b.addPath(PathParser().parsePathString(d).toNodes(), stroke = s, strokeLineWidth = strokeWidth, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    return b.build()
}

/** Venus */
internal fun venusIcon(strokeWidth: Float): ImageVector {
    val s = SolidColor(Color(0xFF000000))
    // Same layout and stroke settings as marsIcon; only the name and the three path strings
    // differ.
    val b = ImageVector.Builder("Venus", 24.dp, 24.dp, 24f, 24f)
    for (d in listOf(
        "M12 15v7",
        "M9 19h6",
        "M18 9a6 6 0 1 1-12 0 6 6 0 0 1 12 0",
    )) b.addPath(PathParser().parsePathString(d).toNodes(), stroke = s, strokeLineWidth = strokeWidth, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    return b.build()
}

/** Brush-cleaning */
internal fun brushCleaningIcon(strokeWidth: Float): ImageVector {
    val s = SolidColor(Color(0xFF000000))
    // Four stroke-only paths built as in marsIcon; because each has a nonzero width, AppIcon with
    // a strokeWidth still overrides the width given here.
    val b = ImageVector.Builder("BrushCleaning", 24.dp, 24.dp, 24f, 24f)
    for (d in listOf(
        "m16 22-1-4",
        "M19 14a1 1 0 0 0 1-1v-1a2 2 0 0 0-2-2h-3a1 1 0 0 1-1-1V4a2 2 0 0 0-4 0v5a1 1 0 0 1-1 1H6a2 2 0 0 0-2 2v1a1 1 0 0 0 1 1",
        "M19 14H5l-1.973 6.767A1 1 0 0 0 4 22h16a1 1 0 0 0 .973-1.233z",
        "m8 22 1-4",
    )) b.addPath(PathParser().parsePathString(d).toNodes(), stroke = s, strokeLineWidth = strokeWidth, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    return b.build()
}

/**
 * Filled crown
 *
 * Crown with a solid fill and a heavier-stroked base band.
 */
internal fun filledCrownIcon(): ImageVector =
    ImageVector.Builder("CrownFilled", 24.dp, 24.dp, 24f, 24f).apply {
        // Crown body — filled
        addPath(
            pathData = PathParser().parsePathString(
                "M11.562 3.266a.5.5 0 0 1 .876 0L15.39 8.87a1 1 0 0 0 1.516.294L21.183 5.5a.5.5 0 0 1 .798.519l-2.834 10.246a1 1 0 0 1-.956.734H5.81a1 1 0 0 1-.957-.734L2.02 6.02a.5.5 0 0 1 .798-.519l4.276 3.664a1 1 0 0 0 1.516-.294z",
            ).toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            stroke = SolidColor(Color(0xFF000000)),
            strokeLineWidth = 1f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        // Base band — heavier stroke
        addPath(
            pathData = PathParser().parsePathString("M5 21 H19").toNodes(),
            stroke = SolidColor(Color(0xFF000000)),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
        )
    }.build()

/** voice-circle */
internal fun voiceCircleIcon(): ImageVector =
    ImageVector.Builder("VoiceCircle", 24.dp, 24.dp, 24f, 24f).apply {
        // A single filled path using EvenOdd: regions covered by an even number of its subpaths
        // stay empty, so nested shapes become cut-outs. No stroke is set, so the width is the
        // default 0f, and withStrokeWidth never adds an outline.
        addPath(
            pathData = PathParser().parsePathString("M12 22C6.477 22 2 17.523 2 12S6.477 2 12 2s10 4.477 10 10s-4.477 10-10 10m0-1.2a8.8 8.8 0 1 0 0-17.6a8.8 8.8 0 0 0 0 17.6m.308-3.992A6.77 6.77 0 0 0 14.3 12c0-1.83-.724-3.54-1.992-4.808l.849-.849A7.98 7.98 0 0 1 15.5 12c0 2.21-.895 4.21-2.343 5.657zm-1.98-1.98A3.98 3.98 0 0 0 11.5 12a3.98 3.98 0 0 0-1.172-2.828l.849-.849A5.18 5.18 0 0 1 12.7 12a5.18 5.18 0 0 1-1.523 3.677zm-1.13-1.13L7.5 12l1.697-1.697c.434.434.703 1.034.703 1.697s-.269 1.263-.703 1.697z").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()

/** smiley */
internal fun smileyIcon(): ImageVector =
    ImageVector.Builder("Smiley", 24.dp, 24.dp, 24f, 24f).apply {
        // Same single EvenOdd fill path as voiceCircleIcon, so inner subpaths show as gaps in the
        // filled area.
        addPath(
            pathData = PathParser().parsePathString("M12 22C6.477 22 2 17.523 2 12S6.477 2 12 2s10 4.477 10 10s-4.477 10-10 10m0-1.2a8.8 8.8 0 1 0 0-17.6a8.8 8.8 0 0 0 0 17.6m-6-8.3h12a6 6 0 1 1-12 0m6 4.8a4.8 4.8 0 0 0 4.649-3.6H7.35A4.8 4.8 0 0 0 12 17.3m-3.5-6.8a1.5 1.5 0 1 1 0-3a1.5 1.5 0 0 1 0 3m7 0a1.5 1.5 0 1 1 0-3a1.5 1.5 0 0 1 0 3").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()

/** circle-plus */
internal fun circlePlusIcon(): ImageVector =
    ImageVector.Builder("CirclePlus", 24.dp, 24.dp, 24f, 24f).apply {
        // One fill-only EvenOdd path, so AppIcon's strokeWidth leaves it drawn the same.
        addPath(
            pathData = PathParser().parsePathString("M11.4 11.4V7h1.2v4.4H17v1.2h-4.4V17h-1.2v-4.4H7v-1.2zM12 22C6.477 22 2 17.523 2 12S6.477 2 12 2s10 4.477 10 10s-4.477 10-10 10m0-1.2a8.8 8.8 0 1 0 0-17.6a8.8 8.8 0 0 0 0 17.6").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()

/** keyboard-circle */
internal fun keyboardCircleIcon(): ImageVector {
    // One brush reused by both paths below.
    val fill = SolidColor(Color(0xFF000000))
    return ImageVector.Builder("KeyboardCircle", 24.dp, 24.dp, 24f, 24f).apply {
        // EvenOdd here makes this path's overlapping subpaths leave a hollow area inside it.
        addPath(PathParser().parsePathString("M12 22C6.477 22 2 17.523 2 12S6.477 2 12 2s10 4.477 10 10s-4.477 10-10 10m0-1.2a8.8 8.8 0 1 0 0-17.6a8.8 8.8 0 0 0 0 17.6").toNodes(), pathFillType = PathFillType.EvenOdd, fill = fill)
        // This path uses the default NonZero fill and is added after the first, so its shapes
        // paint on top of it.
        addPath(PathParser().parsePathString("M6.5 8h2v2h-2zM9.5 8h2v2h-2zM12.5 8h2v2h-2zM15.5 8h2v2h-2zM6.5 11h2v2h-2zM9.5 11h2v2h-2zM12.5 11h2v2h-2zM15.5 11h2v2h-2zM9 15h6v2H9z").toNodes(), fill = fill)
    }.build()
}

/** photo-fill */
internal fun photoFilledIcon(): ImageVector =
    ImageVector.Builder("PhotoFilled", 24.dp, 24.dp, 24f, 24f).apply {
        // A single EvenOdd fill path with no stroke, so its width stays at the default 0f.
        addPath(
            pathData = PathParser().parsePathString("M20.5 14.136V5.5h-17v8.35l4.7-3.8c.462-.375 1.205-.357 1.65.035l4.477 3.933l2.282-1.94c.462-.394 1.198-.386 1.646.017zM2.992 4h18.016c.537 0 .992.481.992 1.075v13.85c0 .596-.444 1.075-.992 1.075H2.992C2.455 20 2 19.519 2 18.925V5.075C2 4.479 2.444 4 2.992 4").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()

/** gift-fill */
internal fun giftFilledIcon(): ImageVector =
    ImageVector.Builder("GiftFilled", 24.dp, 24.dp, 24f, 24f).apply {
        // No pathFillType is given, so NonZero applies: a subpath becomes a hole only if it winds
        // opposite to the shape around it.
        addPath(
            pathData = PathParser().parsePathString("M11 14v8H7a3 3 0 0 1-3-3v-4a1 1 0 0 1 1-1zm8 0a1 1 0 0 1 1 1v4a3 3 0 0 1-3 3h-4v-8zM16.5 2a3.5 3.5 0 0 1 3.163 5H20a2 2 0 0 1 2 2v1a2 2 0 0 1-2 2h-7V7h-2v5H4a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2h.337A3.5 3.5 0 0 1 4 5.5C4 3.567 5.567 2 7.483 2c1.755-.03 3.312 1.092 4.381 2.934l.136.243c1.033-1.914 2.56-3.114 4.291-3.175zm-9 2a1.5 1.5 0 0 0 0 3h3.143C9.902 5.095 8.694 3.98 7.5 4m8.983 0c-1.18-.02-2.385 1.096-3.126 3H16.5a1.5 1.5 0 1 0-.017-3").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
        )
    }.build()

/** collection-fill */
internal fun collectionFilledIcon(): ImageVector =
    ImageVector.Builder("CollectionFilled", 24.dp, 24.dp, 16f, 16f).apply {
        // The viewport is 16 units but the icon is 24dp, so coordinates scale by 1.5: x = 16 lands
        // at 24dp. NonZero fill applies here too.
        addPath(
            pathData = PathParser().parsePathString("M2.5 3.5a.5.5 0 0 1 0-1h11a.5.5 0 0 1 0 1zm2-2a.5.5 0 0 1 0-1h7a.5.5 0 0 1 0 1zM0 13a1.5 1.5 0 0 0 1.5 1.5h13A1.5 1.5 0 0 0 16 13V6a1.5 1.5 0 0 0-1.5-1.5h-13A1.5 1.5 0 0 0 0 6zm1.5.5A.5.5 0 0 1 1 13V6a.5.5 0 0 1 .5-.5h13a.5.5 0 0 1 .5.5v7a.5.5 0 0 1-.5.5z").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
        )
    }.build()

/** calendar-fill */
internal fun calendarFilledIcon(): ImageVector =
    ImageVector.Builder("CalendarFilled", 24.dp, 24.dp, 24f, 24f).apply {
        // This path is drawn first; the EvenOdd path added next paints over it where they overlap.
        addPath(
            pathData = PathParser().parsePathString("M17 14a1 1 0 1 0 0-2a1 1 0 0 0 0 2m0 4a1 1 0 1 0 0-2a1 1 0 0 0 0 2m-4-5a1 1 0 1 1-2 0a1 1 0 0 1 2 0m0 4a1 1 0 1 1-2 0a1 1 0 0 1 2 0m-6-3a1 1 0 1 0 0-2a1 1 0 0 0 0 2m0 4a1 1 0 1 0 0-2a1 1 0 0 0 0 2").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
        )
        // EvenOdd leaves the inner subpaths of this shape unfilled inside its outer outline.
        addPath(
            pathData = PathParser().parsePathString("M7 1.75a.75.75 0 0 1 .75.75v.763c.662-.013 1.391-.013 2.193-.013h4.113c.803 0 1.532 0 2.194.013V2.5a.75.75 0 0 1 1.5 0v.827q.39.03.739.076c1.172.158 2.121.49 2.87 1.238c.748.749 1.08 1.698 1.238 2.87c.153 1.14.153 2.595.153 4.433v2.112c0 1.838 0 3.294-.153 4.433c-.158 1.172-.49 2.121-1.238 2.87c-.749.748-1.698 1.08-2.87 1.238c-1.14.153-2.595.153-4.433.153H9.945c-1.838 0-3.294 0-4.433-.153c-1.172-.158-2.121-.49-2.87-1.238c-.748-.749-1.08-1.698-1.238-2.87c-.153-1.14-.153-2.595-.153-4.433v-2.112c0-1.838 0-3.294.153-4.433c.158-1.172.49-2.121 1.238-2.87c.749-.748 1.698-1.08 2.87-1.238q.35-.046.739-.076V2.5A.75.75 0 0 1 7 1.75M5.71 4.89c-1.005.135-1.585.389-2.008.812S3.025 6.705 2.89 7.71q-.034.255-.058.539h18.336q-.024-.284-.058-.54c-.135-1.005-.389-1.585-.812-2.008s-1.003-.677-2.009-.812c-1.027-.138-2.382-.14-4.289-.14h-4c-1.907 0-3.261.002-4.29.14M2.75 12c0-.854 0-1.597.013-2.25h18.474c.013.653.013 1.396.013 2.25v2c0 1.907-.002 3.262-.14 4.29c-.135 1.005-.389 1.585-.812 2.008s-1.003.677-2.009.812c-1.027.138-2.382.14-4.289.14h-4c-1.907 0-3.261-.002-4.29-.14c-1.005-.135-1.585-.389-2.008-.812s-.677-1.003-.812-2.009c-.138-1.027-.14-2.382-.14-4.289z").toNodes(),
            fill = SolidColor(Color(0xFF000000)),
            pathFillType = PathFillType.EvenOdd,
        )
    }.build()


/**
 * Drop-in replacement for [Icon] that accepts an optional [strokeWidth] which
 * replaces the width of every stroked path in the icon.
 */
@Composable
fun AppIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: androidx.compose.ui.graphics.Color = LocalContentColor.current,
    strokeWidth: Float? = null,
) {
    // remember keys on both arguments, so the copy is built once and rebuilt only when the icon or
    // the width changes; a null strokeWidth returns the input as is. AppIcons.Home with 2f yields
    // a copy with stroked paths at 2f instead of 1.2f, while the fill-only AppIcons.Calendar comes
    // back drawn the same.
    val resolved = remember(imageVector, strokeWidth) {
        if (strokeWidth != null) withStrokeWidth(imageVector, strokeWidth) else imageVector
    }
    // Icon applies tint, which defaults to the surrounding LocalContentColor.
    Icon(imageVector = resolved, contentDescription = contentDescription, modifier = modifier, tint = tint)
}
