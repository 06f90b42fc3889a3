/*
 * Collects a second icon set, drawn mostly from the Lucide library, as ImageVector properties of
 * the LucidIcon object. Library icons go through withStrokeWidth at 1.2f, and the handmade stroke
 * icons from AppIcons.kt are built at 1.2f directly; the filled ones are used as built there. All
 * properties are created in the object's initializer, so the first access to any member builds
 * every icon, and later reads return the same instances. Any of them can be passed to AppIcon to
 * draw it with another stroke width.
 */
package sg.weltevio.next.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

import com.composables.icons.lucide.AudioLines
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.BellOff
import com.composables.icons.lucide.CheckCheck
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.CircleHelp
import com.composables.icons.lucide.Clock3
import com.composables.icons.lucide.Coffee
import com.composables.icons.lucide.Crown
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.EyeOff
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Filter
import com.composables.icons.lucide.FolderPen
import com.composables.icons.lucide.FolderPlus
import com.composables.icons.lucide.Gift
import com.composables.icons.lucide.Globe
import com.composables.icons.lucide.Heart
import com.composables.icons.lucide.House
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.LockKeyhole
import com.composables.icons.lucide.LogOut
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Megaphone
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.MessageCircleQuestion
import com.composables.icons.lucide.MessageSquareText
import com.composables.icons.lucide.Mic
import com.composables.icons.lucide.Moon
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.Pencil
import com.composables.icons.lucide.Pin
import com.composables.icons.lucide.PinOff
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Slash
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Store
import com.composables.icons.lucide.Sun
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Trophy
import com.composables.icons.lucide.Type
import com.composables.icons.lucide.UserRound
import com.composables.icons.lucide.UsersRound
import com.composables.icons.lucide.Vibrate
import com.composables.icons.lucide.X
import com.composables.icons.lucide.Zap

object LucidIcon {

    /**
     * Each copy keeps the library icon's size and viewport and only changes the width of paths
     * that already had a stroke.
     */
    val Home: ImageVector = withStrokeWidth(Lucide.House, 1.2f)
    val Profile: ImageVector = withStrokeWidth(Lucide.UserRound, 1.2f)
    val Theme: ImageVector = withStrokeWidth(Lucide.Palette, 1.2f)
    val Font: ImageVector = withStrokeWidth(Lucide.Type, 1.2f)
    val Moon: ImageVector = withStrokeWidth(Lucide.Moon, 1.2f)
    val Haptic: ImageVector = withStrokeWidth(Lucide.Vibrate, 1.2f)

    // Action
    val Image: ImageVector = withStrokeWidth(Lucide.Image, 1.2f)
    /**
     * Photo, Gift, CirclePlus, Smile and Keyboard are fill-only paths with no stroke, so an
     * AppIcon strokeWidth leaves them drawn the same.
     */
    val Photo: ImageVector = photoFilledIcon()
    val Gift: ImageVector = giftFilledIcon()
    /**
     * GiftOutline is the stroked library icon beside the filled Gift, so only this one responds to
     * a stroke width override.
     */
    val GiftOutline: ImageVector = withStrokeWidth(Lucide.Gift, 1.2f)
    val CirclePlus: ImageVector = circlePlusIcon()
    val Smile: ImageVector = smileyIcon()
    val AudioLines: ImageVector = withStrokeWidth(Lucide.AudioLines, 1.2f)
    val Keyboard: ImageVector = keyboardCircleIcon()
    val Import: ImageVector = withStrokeWidth(Lucide.Download, 1.2f)
    val Delete: ImageVector = withStrokeWidth(Lucide.Trash2, 1.2f)
    val Feedback: ImageVector = withStrokeWidth(Lucide.MessageCircleQuestion, 1.2f)
    val Document: ImageVector = withStrokeWidth(Lucide.FileText, 1.2f)
    val Logout: ImageVector = withStrokeWidth(Lucide.LogOut, 1.2f)
    val Lock: ImageVector = withStrokeWidth(Lucide.LockKeyhole, 1.2f)

    // Decoration
    val Shield: ImageVector = withStrokeWidth(Lucide.ShieldCheck, 1.2f)
    val Refresh: ImageVector = withStrokeWidth(Lucide.RefreshCw, 1.2f)
    val Info: ImageVector = withStrokeWidth(Lucide.Info, 1.2f)
    val Help: ImageVector = withStrokeWidth(Lucide.CircleHelp, 1.2f)
    /**
     * Built by brushCleaningIcon at 1.2f rather than copied; its paths are stroked, so a later
     * AppIcon override still applies.
     */
    val BrushCleaning: ImageVector = brushCleaningIcon(1.2f)
    val CircleQuestionMark: ImageVector = withStrokeWidth(Lucide.CircleHelp, 1.2f)
    val People: ImageVector = withStrokeWidth(Lucide.UsersRound, 1.2f)
    val Visibility: ImageVector = withStrokeWidth(Lucide.Eye, 1.2f)
    val VisibilityOff: ImageVector = withStrokeWidth(Lucide.EyeOff, 1.2f)
    val Pin: ImageVector = withStrokeWidth(Lucide.Pin, 1.2f)
    val PinOff: ImageVector = withStrokeWidth(Lucide.PinOff, 1.2f)
    val Edit: ImageVector = withStrokeWidth(Lucide.Pencil, 1.2f)
    val FolderPlus: ImageVector = withStrokeWidth(Lucide.FolderPlus, 1.2f)
    val FolderEdit: ImageVector = withStrokeWidth(Lucide.FolderPen, 1.2f)
    val Funnel: ImageVector = withStrokeWidth(Lucide.Filter, 1.2f)
    val Globe: ImageVector = withStrokeWidth(Lucide.Globe, 1.2f)
    /**
     * Mars and Venus are likewise drawn at 1.2f by their builders in AppIcons.kt, with round caps
     * and joins.
     */
    val Mars: ImageVector = marsIcon(1.2f)
    val Venus: ImageVector = venusIcon(1.2f)
    val Slash: ImageVector = withStrokeWidth(Lucide.Slash, 1.2f)
    val Heart: ImageVector = withStrokeWidth(Lucide.Heart, 1.2f)
    val Clock: ImageVector = withStrokeWidth(Lucide.Clock3, 1.2f)
    val Bell: ImageVector = withStrokeWidth(Lucide.Bell, 1.2f)
    val BellOff: ImageVector = withStrokeWidth(Lucide.BellOff, 1.2f)
    val CheckCheck: ImageVector = withStrokeWidth(Lucide.CheckCheck, 1.2f)
    val Message: ImageVector = withStrokeWidth(Lucide.MessageCircle, 1.2f)
    val Comment: ImageVector = withStrokeWidth(Lucide.MessageSquareText, 1.2f)
    val Sun: ImageVector = withStrokeWidth(Lucide.Sun, 1.2f)
    val Sparkles: ImageVector = withStrokeWidth(Lucide.Sparkles, 1.2f)
    val Megaphone: ImageVector = withStrokeWidth(Lucide.Megaphone, 1.2f)
    /**
     * Crown is the library outline at 1.2f. CrownFilled keeps the fixed widths from
     * filledCrownIcon, 1f on the body and 2f on the band, unless AppIcon overrides both with one
     * value.
     */
    val Crown: ImageVector = withStrokeWidth(Lucide.Crown, 1.2f)
    val CrownFilled: ImageVector = filledCrownIcon()
    /**
     * Voice is a single EvenOdd fill path with no stroke, so a stroke width override does not
     * change it.
     */
    val Voice: ImageVector = voiceCircleIcon()
    val Store: ImageVector = withStrokeWidth(Lucide.Store, 1.2f)
    val Mic: ImageVector = withStrokeWidth(Lucide.Mic, 1.2f)
    val Zap: ImageVector = withStrokeWidth(Lucide.Zap, 1.2f)
    val Coffee: ImageVector = withStrokeWidth(Lucide.Coffee, 1.2f)
    val ChevronLeft: ImageVector = withStrokeWidth(Lucide.ChevronLeft, 1.2f)
    val Close: ImageVector = withStrokeWidth(Lucide.X, 1.2f)
    val Trophy: ImageVector = withStrokeWidth(Lucide.Trophy, 1.2f)
}
