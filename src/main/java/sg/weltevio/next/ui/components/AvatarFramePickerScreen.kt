/*
 * Shows a full-screen picker where the user previews avatar frames on their own avatar and then
 * applies one or clears it. Two pieces of local state drive the screen: the selected category
 * picks which frames the two-column grid lists, and the selected frame id drives the preview, the
 * tile highlight and the bottom button. Tapping a tile or "去除" only changes the local selection.
 * Nothing reaches the caller until the bottom button, which calls onApply with the chosen id or
 * onRequirePro when the user lacks frame access. While isSaving is true, the close button, the
 * clear action and the bottom button are all disabled.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun AvatarFramePickerScreen(
    user: User,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onApply: (styleId: String?) -> Unit,
    onRequirePro: () -> Unit
) {
    // This is keyed on the saved frame id, so the category resets whenever the saved id changes,
    // for example after a successful apply. It jumps to the saved frame's category. If the catalog
    // lookup returns null, because there is no saved frame or the id is unknown, it falls back to
    // PLAYFUL.
    var selectedCategory by remember(user.avatarFrameId) {
        mutableStateOf(AvatarFrameCatalog.find(user.avatarFrameId)?.category ?: AvatarFrameCategory.PLAYFUL)
    }
    // Starts at the saved frame id and resets to it whenever that id changes. Null means "no
    // frame", and the same null is passed to onApply to remove the frame.
    var selectedId by remember(user.avatarFrameId) {
        mutableStateOf<String?>(user.avatarFrameId)
    }
    val selectedStyle = remember(selectedId) { AvatarFrameCatalog.find(selectedId) }
    // Switching category does not clear selectedId, so the selected frame can belong to a category
    // that is not on screen; the preview still shows it.
    val frames = remember(selectedCategory) { AvatarFrameCatalog.inCategory(selectedCategory) }
    // One grid state is shared by every category, which is why the effect below scrolls it back to
    // the top on each category switch.
    val browserListState = rememberLazyGridState()

    // Limits the preview so the avatar scaled by its frame overlay stays near 150 dp, capped at
    // 118 dp. For example, overlayScale 1.5 gives 150/1.5 = 100, so 100 dp; scale 1.2 gives 125,
    // so 118 dp; no frame gives 150, so 118 dp.
    val avatarSize = minOf(118f, 150f / (selectedStyle?.overlayScale ?: 1f)).dp
    // Apply is only meaningful when the selection differs from the saved id; choosing the frame
    // already in use disables it.
    val canApply = selectedId != user.avatarFrameId
    LaunchedEffect(selectedCategory) {
        browserListState.scrollToItem(0)
    }
    val pickerMenuShape = RoundedCornerShape(13.dp)
    val onHeroSurface = MaterialTheme.colorScheme.onPrimary
    // Dark mode is decided from the theme's background luminance, not from a system setting, so a
    // custom dark scheme is detected too.
    val pickerIsDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val pageBackground = if (pickerIsDark) {
        MaterialTheme.colorScheme.background
    } else {
        PickerLightBackground
    }
    val heroTop = MaterialTheme.colorScheme.primary
    // The gradient's middle stop blends primary toward the page background, further in light mode
    // (0.52) than in dark (0.38). The header then fades from primary at the top into the page
    // colour at its bottom edge.
    val heroMiddle = lerp(
        start = heroTop,
        stop = pageBackground,
        fraction = if (pickerIsDark) 0.38f else 0.52f
    )
    // Tells ProNameBadge whether the hero content colour is light, so the badge contrasts with the
    // onPrimary text beside it.
    val heroContentIsLight = onHeroSurface.luminance() > 0.5f
    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        // The background is applied before statusBarsPadding, so the gradient also fills the area
        // behind the status bar while the content sits below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(342.dp)
                .background(
                    Brush.verticalGradient(
                        0f to heroTop,
                        0.52f to heroMiddle,
                        1f to pageBackground
                    )
                )
                .statusBarsPadding()
        ) {
            // The shadow comes before the clip so the clip does not cut off the shadow. The button
            // is disabled while saving so the screen cannot be dismissed mid-save.
            IconButton(
                onClick = onDismiss,
                enabled = !isSaving,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 10.dp)
                    .size(40.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = pickerMenuShape,
                        spotColor = heroTop.copy(alpha = 0.34f),
                        ambientColor = heroTop.copy(alpha = 0.30f)
                    )
                    .clip(pickerMenuShape)
                    .background(Color.White.copy(alpha = 0.2f))
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "关闭",
                    tint = onHeroSurface,
                    modifier = Modifier.size(21.dp)
                )
            }
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "头像框",
                    color = onHeroSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
                ProNameBadge(
                    modifier = Modifier.padding(start = 8.dp),
                    size = 20.dp,
                    dark = heroContentIsLight
                )
            }

            // The title row and this preview column are both anchored TopCenter in the same Box;
            // only their top padding keeps them from overlapping.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A fixed 154 dp box keeps the frame name below in the same place when avatarSize
                // changes between frames.
                Box(
                    modifier = Modifier.size(154.dp),
                    contentAlignment = Alignment.Center
                ) {
                    AvatarWithFrame(
                        avatarPath = user.avatarPath,
                        displayName = user.displayName,
                        frameId = selectedId,
                        size = avatarSize
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Falls back to the "plain avatar" label when selectedId is null or not found in
                // the catalog.
                Text(
                    text = selectedStyle?.name ?: "原生头像",
                    color = onHeroSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }

            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // One 68 dp button per enum entry, spread with SpaceBetween, so the row must fit
                // all categories across the screen width.
                AvatarFrameCategory.entries.forEach { category ->
                    AvatarFrameCategoryButton(
                        label = category.label,
                        selected = category == selectedCategory,
                        isDark = pickerIsDark,
                        onClick = { selectedCategory = category }
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the size of the current category's list, not the whole catalog.
            Text(
                text = "${selectedCategory.label} · ${frames.size} 款",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
            // Only clears the local selection; the removal is saved only when the bottom button is
            // pressed.
            TextButton(
                onClick = { selectedId = null },
                enabled = !isSaving,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                Text("去除", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
            }
        }

        // weight(1f) gives the grid the height left between the fixed header rows and the bottom
        // bar, so it scrolls instead of pushing the button off screen.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = browserListState,
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 4.dp,
                end = 16.dp,
                bottom = 18.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are keyed by frame id, so ids must be unique within a category or the lazy
            // grid will throw.
            items(frames, key = { it.id }) { frame ->
                AvatarFrameTile(
                    user = user,
                    frame = frame,
                    selected = frame.id == selectedId,
                    isDark = pickerIsDark,
                    onClick = { selectedId = frame.id }
                )
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            color = if (pickerIsDark) {
                MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
            } else {
                Color.White.copy(alpha = 0.90f)
            },
            shadowElevation = 14.dp
        ) {
            // The upgrade check comes first. A user without frame access who picks any frame, even
            // the saved one, is sent to onRequirePro. The same user clearing to null with a frame
            // saved still gets onApply(null), so removal never needs access.
            Button(
                onClick = {
                    // Users without access to frames are sent to the upgrade flow instead of applying.
                    when {
                        selectedId != null && !user.canUseAvatarFrames -> onRequirePro()
                        canApply -> onApply(selectedId)
                    }
                },
                enabled = !isSaving && (canApply || (!user.canUseAvatarFrames && selectedId != null)),
                shape = RoundedCornerShape(15.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .height(56.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(15.dp),
                        spotColor = heroTop.copy(alpha = 0.32f),
                        ambientColor = heroTop.copy(alpha = 0.25f)
                    ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                    disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            ) {
                // While saving, a spinner comes before the label; for a locked selection, the pro
                // badge takes that spot instead.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(Modifier.width(10.dp))
                } else if (!user.canUseAvatarFrames && selectedId != null) {
                    ProNameBadge(size = 18.dp, dark = heroContentIsLight)
                    Spacer(Modifier.width(10.dp))
                }
                // The order matters. The saving text wins, then the locked-selection prompt, then
                // removal. With both the selection and the saved id null, the button is disabled
                // but shows the removal text, because that branch is checked before !canApply.
                Text(
                    text = when {
                        isSaving -> "应用中..."
                        !user.canUseAvatarFrames && selectedId != null -> "解锁后使用所选头像框"
                        selectedId == null -> "去除头像框"
                        !canApply -> "当前使用该头像框"
                        else -> "应用头像框"
                    },
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }
        }
    }
}

/**
 * A fixed-size category chip; the selected one is filled with primary and gets a tinted shadow.
 */
@Composable
private fun AvatarFrameCategoryButton(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .width(68.dp)
            .height(42.dp)
            .then(
                if (selected) {
                    // The shadow is added before the clip below so it stays visible outside the
                    // rounded shape.
                    Modifier.shadow(
                        elevation = 10.dp,
                        shape = RoundedCornerShape(12.dp),
                        spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.34f),
                        ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                    )
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = when {
            selected -> MaterialTheme.colorScheme.primary
            isDark -> MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.92f)
            else -> Color.White.copy(alpha = 0.90f)
        }
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = if (selected) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                fontFamily = wqyMicrohei
            )
        }
    }
}

/**
 * Draws one grid cell: the user's own avatar wearing this frame at a fixed 86 dp, with the frame
 * name underneath. When selected, the resting shadow is dropped to 0 dp, a 2 dp primary border is
 * drawn and a check badge is placed at the top-right corner.
 */
@Composable
internal fun AvatarFrameTile(
    user: User,
    frame: AvatarFrameStyle,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit
) {
    val border = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val tileShape = RoundedCornerShape(16.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .shadow(
                elevation = if (selected) 0.dp else 2.dp,
                shape = tileShape,
                spotColor = Color.Black.copy(alpha = 0.10f),
                ambientColor = Color.Black.copy(alpha = 0.08f),
            )
            .then(if (selected) Modifier.border(2.dp, border, tileShape) else Modifier),
        shape = tileShape,
        color = if (isDark) {
            MaterialTheme.colorScheme.surfaceContainerLow
        } else {
            Color.White
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 13.dp, bottom = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                AvatarWithFrame(
                    avatarPath = user.avatarPath,
                    displayName = user.displayName,
                    frameId = frame.id,
                    size = 86.dp
                )
                // fillMaxWidth together with center alignment keeps the name centred; maxLines = 1
                // stops long names from pushing the avatar out of the 150 dp tile.
                Text(
                    text = frame.name,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
            // Drawn last inside the Box so the check badge sits on top of the avatar and frame.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(9.dp)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = "已选择",
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(17.dp)
                    )
                }
            }
        }
    }
}

/**
 * The fixed page colour used only when the theme background is light; in dark mode the theme
 * background is used instead.
 */
private val PickerLightBackground = androidx.compose.ui.graphics.Color(0xFFF4F4F6)
