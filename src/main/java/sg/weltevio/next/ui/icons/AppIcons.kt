package sg.weltevio.next.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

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
 * Kotlin builds every property of this object together on its first access, so reading any one
 * icon creates all of them. Feather and Lucide sources are mixed here, and LucidIcon holds
 * Lucide-only icons under some of the same names.
 */
object AppIcons {

    /**
     * Every wrapped icon passes the same stroke width of 1.2f, so changing the weight of the whole
     * set means editing each call.
     */
    val Home: ImageVector = withStrokeWidth(FeatherIcons.Home, 1.2f)
    val Chat: ImageVector = withStrokeWidth(Lucide.MessageCircle, 1.2f)
    val Profile: ImageVector = withStrokeWidth(FeatherIcons.User, 1.2f)
    val Settings: ImageVector = withStrokeWidth(FeatherIcons.Settings, 1.2f)

    // Action
    val Search: ImageVector = withStrokeWidth(FeatherIcons.Search, 1.2f)
    val Send: ImageVector = withStrokeWidth(FeatherIcons.Send, 1.2f)
    val Back: ImageVector = withStrokeWidth(FeatherIcons.ArrowLeft, 1.2f)
    val Close: ImageVector = withStrokeWidth(FeatherIcons.X, 1.2f)
    /**
     * More and MoreVert are built as separate values from the same Feather glyph, so swapping the
     * source of one leaves the other unchanged.
     */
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
     * Collection and Calendar come from their own builders and skip withStrokeWidth, so the 1.2f
     * width given to the rest does not reach them.
     */
    val Collection: ImageVector = collectionFilledIcon()
    val Calendar: ImageVector = calendarFilledIcon()
}
